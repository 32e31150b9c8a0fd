/*
 * Gathers the stores, the clock and the numeric limits used for location checks into immutable
 * public fields. The two intervals and the maximum speed are converted on the way in; every other
 * argument is stored as given.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.History;
import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.api.DeviceInfo;

public final class SettingsFactory implements EmptyTask {

    public final History locationHistory;
    public final Context context;
    public final DeviceInfo deviceInfo;
    public final double maxSpeed;
    public final double speedFactor;
    public final double maxAccuracy;
    public final Emitter regionDao;
    public final Clock clock;
    public final NotificationStore notificationStore;
    public final Sink cooldownDao;
    // both are stored in seconds
    public final int minInterval;
    public final int maxInterval;

    /**
     * Argument order differs from field order: cooldownDao and clock come before regionDao, and
     * maxAccuracy comes before speedFactor. Callers passing by position must follow this
     * signature.
     */
    public SettingsFactory(
            final Context context,
            final History locationHistory,
            final NotificationStore notificationStore,
            final DeviceInfo deviceInfo,
            final Sink cooldownDao, final Clock clock,
            final Emitter regionDao,
            final int minInterval,
            final int maxInterval,
            final double maxSpeed,
            final double maxAccuracy,
            final double speedFactor) {
        this.locationHistory = locationHistory;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.cooldownDao = cooldownDao;
        this.clock = clock;
        this.regionDao = regionDao;
        // Dividing by 1000 turns the millisecond arguments into the seconds noted above. Integer
        // division truncates, so 90500 becomes 90 and anything under 1000 becomes 0.
        this.minInterval = minInterval / 1000;
        this.maxInterval = maxInterval / 1000;
        // Unlike maxAccuracy and speedFactor, maxSpeed is not kept as given but passed through
        // PlotHelpers.kmhToMetersPerSecond.
        this.maxSpeed = PlotHelpers.kmhToMetersPerSecond(maxSpeed);
        this.maxAccuracy = maxAccuracy;
        this.speedFactor = speedFactor;
        this.notificationStore = notificationStore;
    }
}
