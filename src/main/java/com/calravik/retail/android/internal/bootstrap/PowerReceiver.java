package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.PlotBootReceiver;

/**
 * Registered at runtime for power connected and airplane mode, which apps targeting API 26 or
 * newer no longer receive through their manifest. Like a reboot, these restart the monitoring of
 * an enabled library.
 */
public final class PowerReceiver extends PlotBootReceiver {
}
