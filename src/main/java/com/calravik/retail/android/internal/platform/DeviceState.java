package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.calravik.retail.android.internal.api.DeviceInfo;

/**
 * Reads the device's charging state from the sticky battery broadcast.
 */
public final class DeviceState implements DeviceInfo {
    /**
     * isCharging reads the broadcast again on every call; nothing is cached.
     */
    public final Context context;

    public DeviceState(Context context) {
        this.context = context;
    }

    /**
     * True while the battery is charging or full. Without a battery broadcast the device counts as
     * not charging.
     */
    public boolean isCharging() {
        // A null receiver returns the last sticky battery intent without subscribing.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        // -1 when the extra is missing. It matches neither status, so it counts as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
