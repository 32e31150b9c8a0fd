/*
 * Holds an immutable latitude and longitude pair with value equality. The exact getClass check in
 * equals means a LocationWithAccuracy never equals a plain GeoPoint with the same coordinates.
 */
package com.calravik.retail.android.internal.model;

public class GeoPoint {
    public GeoPoint(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double latitude;

    public double getLatitude() {
        return this.latitude;
    }

    public final double longitude;

    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final GeoPoint that = (GeoPoint) o;

        // Double.compare treats NaN as equal to NaN, but it treats 0.0 and -0.0 as different.
        if(Double.compare(that.latitude, this.latitude) != 0) {
            return false;
        }
        return Double.compare(that.longitude, this.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long temp;
        // In Java -0.0 != +0.0 is false, so both zeros hash as 0. A nonzero coordinate's 64 bits
        // are folded into an int by XOR-ing the high and low halves.
        temp = this.latitude != +0.0d ? Double.doubleToLongBits(this.latitude) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        temp = this.longitude != +0.0d ? Double.doubleToLongBits(this.longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Location{");
        sb.append("latitude=").append(this.latitude);
        sb.append(", longitude=").append(this.longitude);
        sb.append('}');
        return sb.toString();
    }
}
