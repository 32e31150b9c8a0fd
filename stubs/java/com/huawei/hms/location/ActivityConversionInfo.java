// Stand-in for Huawei Mobile Services' ActivityConversionInfo (not served by any registry here):
// only the members this library calls; holds what its Builder is given.
package com.huawei.hms.location;

public class ActivityConversionInfo {
    public static final int ENTER_ACTIVITY_CONVERSION = 0;
    public static final int EXIT_ACTIVITY_CONVERSION = 1;

    private final int activityType;
    private final int conversionType;

    private ActivityConversionInfo(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public static class Builder {
        private int activityType = -1;
        private int conversionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setConversionType(int conversionType) {
            this.conversionType = conversionType;
            return this;
        }

        public ActivityConversionInfo build() {
            if (activityType == -1 || conversionType == -1) {
                throw new IllegalStateException("Activity type and conversion type must be set");
            }
            return new ActivityConversionInfo(activityType, conversionType);
        }
    }
}
