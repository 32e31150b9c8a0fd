package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.internal.bootstrap.DeferredPlotTarget;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.bootstrap.PlotTargetImpl;
import com.calravik.retail.android.internal.bootstrap.RunnableCall;
import com.calravik.retail.android.internal.platform.ServiceEnabledStore;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * Entry point of the Plot SDK for the app.
 */
public final class Plot {
    /**
     * Work handed to executeWhenReady waits here until a configuration has been applied.
     */
    public static final DeferredPlotTarget deferredTarget = new DeferredPlotTarget();

    /**
     * Receives a value the library read; PlotTargetImpl hands it over on the main thread.
     */
    public interface PlotCallback<T> {
        void apply(T value);
    }

    public static String getVersion() {
        return "3.13.1";
    }

    /**
     * Builds the library in this process if that has not happened yet.
     */
    public static void prepare(Context context) {
        PlotSdk.getBasicInterface(context);
    }

    /**
     * Starts the library from the app's plotconfig.json; the app calls it in Application.onCreate.
     * When the app declares a receiver for its plot.ConfigHook, the configuration goes through it.
     */
    public static void init(Context context) {
        PlotConfiguration configuration = PlotHelpers.loadConfiguration(context);
        if (SystemInfo.findSingleReceiver("plot.ConfigHook", None.getInstance(), context).isDefined()) {
            // With a Config Hook receiver present, the configuration goes to that receiver and is
            // not applied here.
            Intent hook = ConfigHookBroadcastReceiver.createTestConfigHookIntent(context, configuration);
            hook.putExtra("startPlot", true);
            hook.putExtra("isTest", false);
            context.sendBroadcast(hook);
        } else {
            applyConfiguration(context, configuration, false, true);
        }
    }

    /**
     * Hands the configuration to the library. The first configuration applied in a process creates
     * the target and stores its settings; startPlot starts the monitoring of a library whose
     * enabled state was stored before, and forceUpdate asks for a data update.
     */
    public static void applyConfiguration(Context context, PlotConfiguration configuration, boolean forceUpdate, boolean startPlot) {
        // Comes first so that getPlotInterface finds a library that is already built.
        prepare(context);
        // A target of any other type fails this cast with a ClassCastException.
        PlotTargetImpl target = (PlotTargetImpl) PlotSdk.getPlotInterface(context).createTarget(configuration);

        // The lock on Plot.class makes the null check and the invoke one step, even when two
        // threads apply configurations at once.
        synchronized (Plot.class) {
            if (deferredTarget.target == null) {
                // Runs the work queued by executeWhenReady.
                deferredTarget.invoke(target);
            }
        }

        // Settings are sent on every call, including when the deferred work had already been
        // handed a target.
        Bundle keys = new Bundle();
        keys.putBoolean("start_plot", startPlot);
        keys.putBoolean("force_update", forceUpdate);
        target.sendSettings(keys);
    }

    /**
     * Runs the work at once when a configuration has been applied, otherwise as soon as one is.
     */
    public static void executeWhenReady(Runnable runnable) {
        deferredTarget.enqueue(new RunnableCall(deferredTarget, runnable));
    }

    /**
     * False while the library has not been built in this process.
     */
    public static boolean isEnabled() {
        // Null until the library is built by prepare, init or the boot receiver.
        PlotSdk sdk = PlotSdk.instance;
        if (sdk == null) {
            return false;
        }
        Option<Boolean> stored = ((ServiceEnabledStore) sdk.getSettings()).getServiceEnabled();
        if (stored.isDefined()) {
            return stored.get();
        }
        // Until the first settings are stored, the configuration's enable-on-first-run decides.
        PlotTarget runtime = sdk.target;
        // A target of another type, or an unset value, counts as disabled.
        return runtime instanceof PlotTargetImpl && ((PlotTargetImpl) runtime).enableOnFirstRun.getOrElse(Boolean.FALSE);
    }
}
