package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Handler2;
import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.api.DeviceInfo;

/**
 * Holds matching settings, with units converted in the constructor.
 */
public final class SettingsFactory implements EmptyTask {

    public final Handler2 handler;
    public final Context context;
    public final DeviceInfo deviceInfo;
    public final double speedMetersPerSecond;
    public final double longitude;
    public final double latitude;
    public final Emitter emitter;
    public final Clock clock;
    public final NotificationStore notificationStore;
    public final Sink sink;
    // both are stored in seconds
    public final int matchIntervalSeconds;
    public final int runDelaySeconds;

    public SettingsFactory(
            final Context context,
            final Handler2 handler,
            final NotificationStore notificationStore,
            final DeviceInfo deviceInfo,
            final Sink sink, final Clock clock,
            final Emitter emitter,
            final int matchInterval,
            final int runDelay,
            final double speed,
            final double latitude,
            final double longitude) {
        this.handler = handler;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.sink = sink;
        this.clock = clock;
        this.emitter = emitter;
        // The argument is in milliseconds, for example 60000 gives 60.
        this.matchIntervalSeconds = matchInterval / 1000;
        this.runDelaySeconds = runDelay / 1000;
        // The input speed is in km/h, for example 36 km/h gives 10 m/s.
        this.speedMetersPerSecond = PlotHelpers.kmhToMetersPerSecond(speed);
        this.latitude = latitude;
        this.longitude = longitude;
        this.notificationStore = notificationStore;
    }
}
