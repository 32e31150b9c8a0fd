package com.calravik.retail.android.internal.bootstrap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calravik.retail.android.internal.support.Marker;

/**
 * Counts the app's started activities, so the library knows whether the app is in the foreground,
 * for example to leave out the sticky notification that keeps a background sync alive.
 */
public final class PlotDiagnostics implements BootstrapState, Marker, Application.ActivityLifecycleCallbacks {
    public final Context context;
    /**
     * Read and written only inside the synchronized methods below, under this object's lock.
     */
    public int startedActivities = 0;

    public PlotDiagnostics(Context context) {
        this.context = context;
        // Only an application context can watch all activities; any other context leaves the
        // count at zero.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public synchronized boolean isActive() {
        return startedActivities > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // Counting starts instead of resumes means a paused but still visible activity keeps the
        // app counted as in use.
        startedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // An activity started before this object existed is never counted, so the count does not
        // go below zero.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    /**
     * The remaining callbacks do not affect the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
