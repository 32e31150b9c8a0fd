/*
 * Runs after an HMS location settings check. On success it requests the last known location and
 * continuous updates, and hands each resulting task to the given consumers through the dao's task
 * runner. On failure it only logs and starts nothing.
 */
package com.calravik.retail.android.internal.hms;

import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsResponse;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

public class LocationMonitoringStarter implements OnCompleteListener<LocationSettingsResponse> {
    /**
     * Supplies the dao's context and task runner as well as the location request, so it must not
     * be null.
     */
    public final HmsLocationDao.LocationUpdateCallback locationCallback;
    public final Consumer<Task<Location>> lastLocationCallback;
    public final Consumer<Task<Void>> updatesCallback;

    public LocationMonitoringStarter(final HmsLocationDao.LocationUpdateCallback locationCallback, Consumer<Task<Location>> lastLocationCallback, Consumer<Task<Void>> updatesCallback) {
        this.locationCallback = locationCallback;
        this.lastLocationCallback = lastLocationCallback;
        this.updatesCallback = updatesCallback;
    }

    @Override
    public void onComplete(final Task<LocationSettingsResponse> task) {
        if (task.isSuccessful()) {
            // The last-location request and the updates request are started one after the other
            // without waiting on each other, so their callbacks may run in either order.
            Task<Location> lastLocationTask =
                    LocationServices.getFusedLocationProviderClient(locationCallback.locationDao.context).getLastLocation();
            locationCallback.locationDao.taskRunner.runWhenComplete(lastLocationTask, lastLocationCallback);

            HmsTaskRunner taskRunner = locationCallback.locationDao.taskRunner;
            FusedLocationProviderClient fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(locationCallback.locationDao.context);

            // locationCallback holds the request and is the update callback. Updates are delivered
            // on the main looper, so the callback must not block.
            Task<Void> requestTask = fusedLocationProviderClient
                    .requestLocationUpdates(locationCallback.request, locationCallback, Looper.getMainLooper());
            // updatesCallback learns only whether the request was accepted. The locations
            // themselves go to locationCallback.
            taskRunner.runWhenComplete(requestTask, updatesCallback);
        } else {
            // Nothing is retried here, and neither consumer is called on this path.
            String exception = PlotHelpers.nullSafeToString(task.getException());
            Logger.log(locationCallback.locationDao.context, "HmsLocationDao", "Failed to start SLC monitoring: %s", exception);
        }
    }
}
