package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.support.Consumer;

/**
 * Registers a callback that receives the location permission state.
 */
public interface PermissionObserver {
    /**
     * The callback receives each location permission state it is notified of.
     */
    void onPermissionChanged(Consumer<LocationPermission> callback);
}
