/*
 * Handles completion of the last-known-location task started in GoogleLocationDao.requestLocation.
 * A successful result is added to the request's LocationWaiter, and a failure is only logged with
 * the task's exception.
 */
package com.calravik.retail.android.internal.background;

import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

public class LastLocationCallback implements Consumer {

    public final GoogleLocationDao.LocationUpdateCallback callback;

    public LastLocationCallback(GoogleLocationDao.LocationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Object task) {
        Task<Location> locationTask = (Task<Location>) task;
        // The result is passed on without a null check, and the fused provider's last location can
        // be null when none is cached.
        if (locationTask.isSuccessful()) {
            this.callback.waiter.addLocation(locationTask.getResult());
        } else {
            Logger.log(
                    callback.dao.context,
                    "GoogleLocationDao",
                    "Failed to determine last location: %s",
                    PlotHelpers.nullSafeToString(locationTask.getException())
            );
        }
    }
}
