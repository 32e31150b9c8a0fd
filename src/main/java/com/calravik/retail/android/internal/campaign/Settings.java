package com.calravik.retail.android.internal.campaign;

/**
 * The device conditions sent with a data update: connection, charging, the trigger of the update,
 * battery level and roaming. It is immutable once built.
 */
public final class Settings {
    public final boolean unmeteredConnection;
    public final String connectionType;
    public final boolean charging;
    public final String trigger;
    public final int batteryLevel;
    public final boolean roaming;

    public Settings(boolean unmeteredConnection, String connectionType, boolean charging, String trigger,
                    int batteryLevel, boolean roaming) {
        this.unmeteredConnection = unmeteredConnection;
        this.connectionType = connectionType;
        this.charging = charging;
        this.trigger = trigger;
        this.batteryLevel = batteryLevel;
        this.roaming = roaming;
    }
}
