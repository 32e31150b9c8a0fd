package com.calravik.retail.android.internal.hms;

import com.huawei.hmf.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

/**
 * Logs a failed request for location updates; success is silent and nothing is retried. The log
 * goes through the locationCallback's dao context, so the locationCallback must not be null.
 */
public class LocationRegisterCallback implements Consumer<Task<Void>> {
    public final HmsLocationDao.LocationUpdateCallback locationCallback;

    public LocationRegisterCallback(final HmsLocationDao.LocationUpdateCallback locationCallback) {
        super();
        this.locationCallback = locationCallback;
    }

    @Override
    public void accept(final Task<Void> value) {
        // A failed task with no exception attached is not logged.
        if (!value.isSuccessful() && value.getException() != null) {
            String message = PlotHelpers.nullSafeToString(value.getException());
            Logger.log(this.locationCallback.locationDao.context, "HmsLocationDao", "Failed to register for locations: %s", message);
        }
    }
}
