// Stand-in for Huawei Mobile Services' Geofence (not served by any registry here): only the
// members this library calls; holds what its Builder is given.
package com.huawei.hms.location;

public class Geofence {
    private final String uniqueId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long validContinueTime;
    private final int conversions;

    Geofence(String uniqueId, double latitude, double longitude, float radius, long validContinueTime, int conversions) {
        this.uniqueId = uniqueId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.validContinueTime = validContinueTime;
        this.conversions = conversions;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public static class Builder {
        private String uniqueId;
        private double latitude;
        private double longitude;
        private float radius = -1;
        private long validContinueTime = -1;
        private int conversions;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setValidContinueTime(long millis) {
            this.validContinueTime = millis;
            return this;
        }

        public Builder setConversions(int conversions) {
            this.conversions = conversions;
            return this;
        }

        /**
         * Only the id and a positive radius are checked, so a geofence whose conversions were
         * never set builds with zero. HMS Location Kit's builder rejects that with an
         * IllegalArgumentException.
         */
        public Geofence build() {
            if (uniqueId == null) {
                throw new IllegalArgumentException("Geofence needs a unique id");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("Geofence needs a round area with a positive radius");
            }
            return new Geofence(uniqueId, latitude, longitude, radius, validContinueTime, conversions);
        }
    }
}
