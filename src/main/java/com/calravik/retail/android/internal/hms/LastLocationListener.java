/*
 * Consumer for a finished last-location task: on success it adds the resulting Location to the
 * shared waiter, otherwise it logs the task's exception. The argument is cast to an HMS Task, so
 * anything else throws ClassCastException.
 */
package com.calravik.retail.android.internal.hms;

import android.location.Location;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

public class LastLocationListener implements Consumer {

    public final HmsLocationDao.LocationUpdateCallback locationCallback;

    public LastLocationListener(HmsLocationDao.LocationUpdateCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    @Override
    public void accept(Object result) {
        Task task = (Task) result;
        if (task.isSuccessful()) {
            locationCallback.waiter.addLocation((Location) task.getResult());
        } else {
            String clearCause = PlotHelpers.nullSafeToString(task.getException());
            Logger.logError(locationCallback.locationDao.context, "HmsLocationDao", "Failed to determine last location: %s", clearCause);
        }
    }
}
