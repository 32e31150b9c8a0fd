package com.calravik.retail.android.internal.location;

/**
 * key and label are separate string forms of each state. DISABLED and ALWAYS use different values
 * for the two.
 */
public enum LocationPermission {
    /**
     * No location permission.
     */
    DISABLED("off", "disabled"),
    /**
     * Location permission while the app is in use.
     */
    WHEN_IN_USE("whenInUse", "whenInUse"),

    /**
     * Location permission at all times.
     */
    ALWAYS("always", "enabled");

    public final String key;
    public final String label;

    LocationPermission(String key, String label) {
        this.key = key;
        this.label = label;
    }
}
