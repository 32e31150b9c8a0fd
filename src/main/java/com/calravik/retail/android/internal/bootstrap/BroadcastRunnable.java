/*
 * Runnable that sets up addons through PlotAddon.initAddons and then sends a broadcast with no
 * extras. Its action is the constructor's action qualified by PlotHelpers.qualifyWithPackageName,
 * and setPackage limits delivery to receivers in this app's own package.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.PlotAddon;

public final class BroadcastRunnable implements Runnable {

    public final Context context;
    public final String action;

    public BroadcastRunnable(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public void run() {
        PlotAddon.initAddons(context);

        Intent intent = new Intent(PlotHelpers.qualifyWithPackageName(context, action));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
