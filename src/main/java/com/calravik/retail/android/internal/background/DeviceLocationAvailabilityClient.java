/*
 * Reports how usable location is as a LocationPermission, checking permissions first and then
 * asking the fused location provider whether a fix is available. Missing fine location gives
 * DISABLED, and fine location without background location gives WHEN_IN_USE. Only with both does
 * it start an asynchronous availability query through GoogleTaskRunner. The callback therefore
 * runs either on the calling thread before the method returns, or later from the task runner's
 * delivery path. Any failure along the way maps to DISABLED.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.support.Transformer;

public final class DeviceLocationAvailabilityClient implements PermissionObserver {

    public final Context context;
    public final GoogleTaskRunner taskRunner;
    public final Permissions permissions;

    /**
     * All three collaborators are required. permissions must also be a PermissionChecker, since
     * getLocationPermission casts it.
     */
    public DeviceLocationAvailabilityClient(Context context, GoogleTaskRunner taskRunner, Permissions permissions) {
        PlotHelpers.requireNonNull(context);
        PlotHelpers.requireNonNull(taskRunner);
        PlotHelpers.requireNonNull(permissions);
        this.context = context;
        this.taskRunner = taskRunner;
        this.permissions = permissions;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void getLocationPermission(final Consumer<LocationPermission> callback) {
        try {
            if (!permissions.hasFineLocation()) {
                callback.accept(LocationPermission.DISABLED);
                return;
            }

            // If permissions is not a PermissionChecker, this cast throws and the catch below
            // reports DISABLED.
            if (!((PermissionChecker) permissions).hasBackgroundLocation()) {
                callback.accept(LocationPermission.WHEN_IN_USE);
                return;
            }

            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            taskRunner.runApiTask(client, new Transformer<FusedLocationProviderClient, Task<LocationAvailability>>() {
                @Override
                public Task<LocationAvailability> apply(FusedLocationProviderClient fusedClient) {
                    return fusedClient.getLocationAvailability();
                }
            }, new Consumer<Task<LocationAvailability>>() {
                @Override
                public void accept(Task<LocationAvailability> availabilityTask) {
                    // ALWAYS needs both granted permissions and a successful query saying location
                    // is available. A null result or an unavailable location counts as DISABLED.
                    if (availabilityTask.isSuccessful()) {
                        LocationAvailability availability = availabilityTask.getResult();
                        if (availability != null && availability.isLocationAvailable()) {
                            callback.accept(LocationPermission.ALWAYS);
                        } else {
                            callback.accept(LocationPermission.DISABLED);
                        }
                    } else {
                        // A failed query, including one that GoogleTaskRunner fails because the
                        // API is unavailable, is logged and treated as DISABLED.
                        String exception = PlotHelpers.nullSafeToString(availabilityTask.getException());
                        Logger.log(context, "DeviceLocationAvailabilityClient", "Failed to determine LocationAvailability: %s", exception);
                        callback.accept(LocationPermission.DISABLED);
                    }
                }
            });

        } catch (Exception e) {
            // Catches errors raised before the query is handed off, such as from the permission
            // checks or from obtaining the client.
            Logger.log(context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
            callback.accept(LocationPermission.DISABLED);
        }
    }
}
