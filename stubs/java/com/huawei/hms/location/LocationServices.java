// Stand-in for Huawei Mobile Services' LocationServices (not served by any registry here): only
// the members this library calls.
package com.huawei.hms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    /**
     * Context is ignored in this stub, unlike HMS, which connects through it.
     */
    public static GeofenceService getGeofenceService(Context context) {
        return new GeofenceService();
    }
}
