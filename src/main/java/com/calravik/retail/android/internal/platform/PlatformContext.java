/*
 * Pairs a Context with the shared NetworkStateMonitor instance, so every PlatformContext sees the
 * same network flags.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;

import com.calravik.retail.android.internal.api.Provider;

public final class PlatformContext implements Provider {
    public final NetworkStateMonitor networkMonitor;
    public final Context context;

    public PlatformContext(Context context) {
        this.context = context;

        networkMonitor = NetworkStateMonitor.getInstance();
    }
}
