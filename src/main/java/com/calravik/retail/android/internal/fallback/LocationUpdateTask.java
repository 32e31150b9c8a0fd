/*
 * Runs on the database work queue and hands one location, from a provider update or the test fix,
 * to the listener's current LocationWaiter. If the listener has no waiter, the location is
 * dropped; any exception is logged with the DAO's context instead of propagating to the queue.
 */
package com.calravik.retail.android.internal.fallback;

import android.location.Location;

import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.location.LocationResultCallback;

import java.util.Collections;

public class LocationUpdateTask implements DatabaseWork {
    public final FallbackLocationDao.LocationUpdateListener listener;
    public final Location location;

    public LocationUpdateTask(FallbackLocationDao.LocationUpdateListener listener, Location location) {
        this.listener = listener;
        this.location = location;
    }

    @Override
    public void execute() {
        try {
            LocationResultCallback.LocationWaiter waiter = listener.waiter;
            if (waiter != null) {
                waiter.addLocations(Collections.singletonList(location));
            }
        } catch (Exception e) {
            Logger.logError(listener.outer.context, "FallbackLocationDao", "Unexpected error after location change", e);
        }
    }
}
