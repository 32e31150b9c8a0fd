/*
 * Trigger kinds, each carrying a short lowercase label in the public name field. That field
 * differs from Enum.name(): TRIGGER_EXTERNAL_REGION has name "external", while name() returns
 * "TRIGGER_EXTERNAL_REGION".
 */
package com.calravik.retail.android.internal.model;

/**
 * Possible trigger types.
 */
public enum TriggerSource {
    TRIGGER_SLC("slc"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_BEACON("beacon"),
    TRIGGER_FOREGROUND("foreground"),
    TRIGGER_JOB("job"),
    TRIGGER_ACTION("action"),
    TRIGGER_PUSH("push"),
    TRIGGER_INIT("init"),
    TRIGGER_TRANSITION("transition"),
    TRIGGER_EXTERNAL_REGION("external");

    TriggerSource(String name) {
        this.name = name;
    }

    public final String name;
}
