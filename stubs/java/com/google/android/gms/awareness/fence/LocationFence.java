// Stand-in for Google Play services' LocationFence (not served by any registry here): only the
// members this library calls; holds the circle and direction it is given.
package com.google.android.gms.awareness.fence;

import java.util.Collections;

public final class LocationFence extends AwarenessFence {
    private final boolean entering;
    private final double latitude;
    private final double longitude;
    private final double radius;

    private LocationFence(boolean entering, double latitude, double longitude, double radius) {
        super(Collections.<AwarenessFence>emptyList());
        this.entering = entering;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        return new LocationFence(true, latitude, longitude, radius);
    }

    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        return new LocationFence(false, latitude, longitude, radius);
    }
}
