/*
 * Runnable that first has PlotAddon.initAddons set up addons for the given context, then
 * broadcasts the stored PlotConfiguration to receivers inside this app. The action is built by
 * PlotHelpers.qualifyWithPackageName from the base name plot.addon.init, and the configuration
 * rides along as the plot_addon_init extra.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.PlotConfiguration;

/**
 * Broadcasts the configuration to the addons within this app.
 */
public final class AddonInitRunnable implements Runnable {

    public final Context context;
    public final PlotConfiguration configuration;

    public AddonInitRunnable(Context context, final PlotConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        PlotAddon.initAddons(context);

        String action = PlotHelpers.qualifyWithPackageName(context, "plot.addon.init");
        Intent intent = new Intent(action);
        context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("plot_addon_init", configuration);
        context.sendBroadcast(intent);
    }
}
