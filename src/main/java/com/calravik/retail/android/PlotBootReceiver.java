package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.platform.ServiceEnabledStore;
import com.calravik.retail.android.internal.support.Logger;

/**
 * Registers the location monitoring again after the device restarted, since geofences, location
 * updates and beacon subscriptions do not survive a reboot. Nothing happens unless the library was
 * enabled.
 */
public class PlotBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The broadcast can start a fresh process before the app calls init, so the library is
            // built here first.
            PlotSdk.ensureInstance(context);
            // A flag that was never stored counts as disabled.
            boolean enabled = ((ServiceEnabledStore) PlotSdk.instance.getSettings()).getServiceEnabled().getOrElse(Boolean.FALSE);
            if (enabled) {
                // This is the same start_service intent that PlotTargetImpl.start sends.
                Intent start = new Intent("com.calravik.internal.start_service", null, context, PlotBroadcastHandler.class);
                PlotHelpers.handleBroadcastIntent("PlotBootReceiver", context, start);
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown, because an exception escaping onReceive
            // would crash the process.
            Logger.logException(context, "PlotBootReceiver", "Failed to restart monitoring", e);
        }
    }
}
