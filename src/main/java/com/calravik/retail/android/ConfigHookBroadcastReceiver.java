/*
 * Receives a configuration broadcast, passes the configuration it carries to the subclass's
 * loadConfig, and handles the result through a one-shot ConfigLoadCallback. onReceive takes an
 * OperationTracker from the shared WakeLockFactory and gives it to the callback, which ends it
 * once loadWithConfig has run. Test broadcasts, as built by createTestConfigHookIntent, store the
 * result in the static configuration field under the static lock, where getTestConfiguration waits
 * for it. Other broadcasts apply the result through Plot.applyConfiguration.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.SharedInstance;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.WakeLockFactory;

/**
 * Broadcast Receiver to receive <i>Config Hook</i> events. The <i>Config Hook</i> allows the app
 * to specify the configuration of the Plot SDK during runtime.<br/><br/>
 *
 * Application developers have to override this Broadcast Receiver in order to specify their configuration.
 *
 * @see Plot
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {
    public Context context = null;

    public static final Object lock = new Object();
    public static PlotConfiguration configuration;

    public static Intent createTestConfigHookIntent(Context context, PlotConfiguration configuration) {
        final String action = PlotHelpers.qualifyWithPackageName(context, "plot.ConfigHook");
        final Intent configHookIntent = new Intent(action);

        // Limits delivery to this app's own package; isTest set to true below makes the callback
        // store the configuration instead of applying it.
        configHookIntent.setPackage(context.getPackageName());
        configHookIntent.putExtra("forceUpdateLocation", false);
        configHookIntent.putExtra("startPlot", false);
        configHookIntent.putExtra("plotConfiguration", configuration);
        configHookIntent.putExtra("isTest", true);

        return configHookIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigLoadCallback callback = null;
        try {
            this.context = context.getApplicationContext();

            final Bundle extras = intent.getExtras();
            // With no extras, nothing is loaded and no tracker is created.
            if (extras == null) {
                return;
            }

            // Missing booleans read as false, so an intent without these extras neither forces a
            // location update nor starts the SDK.
            final boolean forceUpdateLocation = extras.getBoolean("forceUpdateLocation");
            final boolean startPlot = extras.getBoolean("startPlot");
            final PlotConfiguration plotConfiguration =
                    (PlotConfiguration) extras.getSerializable("plotConfiguration");
            final boolean isTest = extras.getBoolean("isTest", false);

            final WakeLockFactory wakeLockFactory = (WakeLockFactory) SharedInstance.getInstance(this.context);
            // The lock is handed to the callback and released when loadWithConfig runs, or by the
            // catch below when loadConfig throws before calling back; an implementation that never
            // calls back keeps it held.
            final OperationTracker receiveLock = wakeLockFactory.newLock("ConfigHook");

            callback = new ConfigLoadCallback(isTest, forceUpdateLocation, startPlot, this.context, receiveLock);
            loadConfig(plotConfiguration, callback);
        } catch (Exception e) {
            // If called is still false, loadWithConfig never reached its finally block, so the
            // tracker is ended here; if it had run, the tracker was already ended there.
            if (callback != null && !callback.called) {
                callback.releaser.end("ConfigHookBroadcastReceiver");
            }
            Logger.logException(context, "ConfigHookBroadcastReceiver", "Unhandled exception in Config Hook", e);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //Internal method used to get the last set test configuration
    public static PlotConfiguration getTestConfiguration() {
        synchronized (lock) {
            // A configuration stored earlier is returned at once; this class never clears the
            // field, so later calls keep returning it until another test callback replaces it.
            if (configuration != null) {
                return configuration;
            }

            // There are at most three waits of 1000 ms, so a caller blocks about three seconds
            // before getting null; a notifyAll from loadWithConfig or a spurious wake-up ends a
            // wait early, hence the check after each one.
            for (int i = 0; i < 3; ++i) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }

                if (configuration != null) {
                    return configuration;
                }
            }

            return configuration;
        }
    }

    public abstract void loadConfig(PlotConfiguration currentPlotConfiguration, LoadConfigCallback callback);

    public interface LoadConfigCallback {
        void loadWithConfig(PlotConfiguration configuration);
    }

    public static class ConfigLoadCallback implements LoadConfigCallback {
        public final boolean isTest;
        public final boolean forceUpdate;
        public final boolean startPlot;

        public Context context;

        public final OperationTracker releaser;

        public boolean called = false;

        public ConfigLoadCallback(boolean isTest, boolean forceUpdate, boolean startPlot, Context context, OperationTracker releaser) {
            this.isTest = isTest;
            this.forceUpdate = forceUpdate;
            this.startPlot = startPlot;
            this.context = context;
            this.releaser = releaser;
        }

        @Override
        public void loadWithConfig(PlotConfiguration configuration) {
            // A second call throws before doing any work, so this callback ends the tracker at
            // most once.
            if(called){
                throw new IllegalStateException("The callback is called more than once.");
            }
            // This is set before the work, so if applyConfiguration throws, onReceive's catch sees
            // true and leaves the already-ended tracker alone.
            called = true;

            try {
                if (isTest) {
                    synchronized (lock) {
                        ConfigHookBroadcastReceiver.configuration = configuration;
                        lock.notifyAll();
                    }
                } else {
                    Plot.applyConfiguration(context, configuration, forceUpdate, startPlot);
                }
            } finally {
                releaser.end("ConfigHookBroadcastReceiver");
            }

            // The context is dropped after use; this step is skipped when the block above throws.
            context = null;
        }
    }
}
