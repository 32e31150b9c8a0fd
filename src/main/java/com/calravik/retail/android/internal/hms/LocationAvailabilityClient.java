/*
 * Reports the app's location permission to a listener as DISABLED, WHEN_IN_USE or ALWAYS.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.location.PermissionObserver;

public final class LocationAvailabilityClient implements PermissionObserver {
    public final Context context;
    public final Permissions permissions;

    public LocationAvailabilityClient(Context context, Permissions permissions) {
        PlotHelpers.requireNonNull(context);
        PlotHelpers.requireNonNull(permissions);
        this.context = context;
        this.permissions = permissions;
    }

    @Override
    public void getLocationPermission(final Consumer<LocationPermission> listener) {
        // The checks run in order: no fine location gives DISABLED, fine location without
        // background location gives WHEN_IN_USE, and both give ALWAYS. The background check needs
        // permissions to be a PermissionChecker.
        try {
            if (!permissions.hasFineLocation()) {
                listener.accept(LocationPermission.DISABLED);
            } else if (!((PermissionChecker) permissions).hasBackgroundLocation()) {
                listener.accept(LocationPermission.WHEN_IN_USE);
            } else {
                listener.accept(LocationPermission.ALWAYS);
            }
        } catch (Exception e) {
            // Any exception in the checks, including a failed cast, is logged and then reported as
            // DISABLED.
            Logger.logError(context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
            listener.accept(LocationPermission.DISABLED);
        }
    }

}
