package com.calravik.retail.android.internal.model;

/**
 * This adds a horizontal accuracy to a coordinate. It is never equal to a plain GeoPoint with the
 * same coordinates.
 */
public final class LocationWithAccuracy extends GeoPoint {

    public LocationWithAccuracy(final double latitude, final double longitude, final float accuracy) {
        super(latitude, longitude);
        this.accuracy = accuracy;
    }

    public final float accuracy;

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // The exact class check keeps equals symmetric with GeoPoint.equals, which also checks
        // getClass.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        if(!super.equals(o)) {
            return false;
        }

        final LocationWithAccuracy that = (LocationWithAccuracy) o;

        // Float.compare follows the same NaN and signed-zero rules as the coordinates.
        return Float.compare(that.accuracy, this.accuracy) == 0;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.accuracy != +0.0f ? Float.floatToIntBits(this.accuracy) : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocationWithAccuracy{");
        sb.append("latitude=").append(this.getLatitude());
        sb.append(", longitude=").append(this.getLongitude());
        sb.append(", accuracy=").append(this.accuracy);
        sb.append('}');
        return sb.toString();
    }
}
