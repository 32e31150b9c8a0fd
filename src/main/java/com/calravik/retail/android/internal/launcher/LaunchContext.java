/*
 * Pairs an activity launcher with the context it is used with, both held as final references.
 */
package com.calravik.retail.android.internal.launcher;

import android.content.Context;

public class LaunchContext {

    public final ActivityLauncher launcher;
    public final Context context;

    public LaunchContext(ActivityLauncher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }
}
