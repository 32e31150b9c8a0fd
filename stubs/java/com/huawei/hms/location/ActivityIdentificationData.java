// Stand-in for Huawei Mobile Services' ActivityIdentificationData (not served by any registry
// here): only the activity type constants this library uses.
package com.huawei.hms.location;

public class ActivityIdentificationData {
    public static final int VEHICLE = 100;
    public static final int BIKE = 101;
    public static final int STILL = 103;
    public static final int WALKING = 107;
    public static final int RUNNING = 108;

    private ActivityIdentificationData() {
    }
}
