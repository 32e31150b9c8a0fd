package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.support.Consumer;

/**
 * Reports the location permission state to a callback.
 */
public interface PermissionObserver {
    /**
     * The callback receives the current location permission state, at once or when a check
     * completes.
     */
    void getLocationPermission(Consumer<LocationPermission> callback);
}
