/*
 * Decides when the next fallback location request should happen and sets a broadcast alarm for it.
 * After each location result, onLocationFound weighs two estimates. One comes from the distance to
 * the nearest unoffered notification and from recent travel speed. The other comes from the
 * cooldowns of nearby geofence notifications. It takes the larger and clamps it between the
 * configured minimum and maximum interval. When the alarm fires, handleIntent asks the registered
 * Subscriber, cast to GeofenceMatchService, to run geofence matching with an empty trigger set.
 * Each new schedule cancels and replaces the previous alarm.
 */
package com.calravik.retail.android.internal.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.NotificationsLoadedListener;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.SettingsFactory;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceState;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Subscriber;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class LocationScheduler implements LocationTracker, IntentHandler {
    public final Clock clock;
    public final Formatter settings;
    public final AlarmScheduler alarmScheduler;
    public final AppContext contextHolder;
    public final EmptyTask settingsFactory;
    public final Context context;
    public final NotificationLookup contextRegistry;
    /**
     * Null until setListener runs. handleIntent casts it to GeofenceMatchService, so it must be
     * set to one before the first alarm fires.
     */
    public Subscriber listener;

    public LocationScheduler(Clock clock, Formatter settings, AlarmScheduler alarmScheduler, AppContext contextHolder, EmptyTask settingsFactory, Context context, DatabaseHelper db, NotificationLookup contextRegistry) {
        // Each dependency except the database is rejected when null; the database argument is not
        // stored.
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(settings);
        PlotHelpers.requireNonNull(alarmScheduler);
        PlotHelpers.requireNonNull(contextHolder);
        PlotHelpers.requireNonNull(settingsFactory);
        PlotHelpers.requireNonNull(context);
        PlotHelpers.requireNonNull(contextRegistry);
        this.clock = clock;
        this.settings = settings;
        this.alarmScheduler = alarmScheduler;
        this.contextHolder = contextHolder;
        this.settingsFactory = settingsFactory;
        this.context = context;
        this.contextRegistry = contextRegistry;
    }

    @Override
    public void onLocationFound(Option<LocationWithAccuracy> locationOption, Option<List<CampaignNotification>> geofences, Option<List<CampaignNotification>> expandedGeofences, OperationTracker tracker) {
        // The request time is saved under PLOT_LOCATION_TIMESTAMP even when the location is empty.
        long currentTimeMs = clock.getUtcCalendar().getTimeInMillis();
        ((SettingsRepository) settings).putLong("PLOT_LOCATION_TIMESTAMP", currentTimeMs);

        SettingsFactory intervals = (SettingsFactory) settingsFactory;
        // With an empty location only the stationary estimate counts: the maximum interval, or the
        // minimum while charging.
        double lapsedSeconds = determineLapsedTimeBasedOnStationaryState(locationOption);
        if (!locationOption.isEmpty()) {
            double plotworkSeconds = determineLapsedTimeBasedOnPlotwork(locationOption.get(), tracker);
            // Taking the larger means the cooldown estimate can only extend the wait. Example:
            // with min 60 and max 3600, a stationary value of 900 and a cooldown of 1500 give
            // 1500; a cooldown of 5000 gives 5000, which is clamped to 3600.
            lapsedSeconds = Math.max(plotworkSeconds, lapsedSeconds);
        }

        scheduleAlarm(Math.min(intervals.maxInterval, Math.max(intervals.minInterval, lapsedSeconds)));
    }

    @Override
    public void setListener(Subscriber listener) {
        this.listener = listener;
    }

    private double determineLapsedTimeBasedOnStationaryState(Option<LocationWithAccuracy> locationOption) {
        SettingsFactory intervals = (SettingsFactory) settingsFactory;
        // The default wait is maxInterval, cut to minInterval while the device charges. Any path
        // below that assigns no new value returns this default.
        double lapsedSeconds = intervals.maxInterval;
        boolean fastMode = ((DeviceState) intervals.deviceInfo).isCharging();
        if (fastMode) {
            lapsedSeconds = intervals.minInterval;
        }
        if (locationOption.isEmpty()) {
            return lapsedSeconds;
        }
        LocationWithAccuracy location = locationOption.get();

        // Nearest notification that has not been offered yet
        SQLiteDatabase database = intervals.notificationStore.databaseHelper.getDatabase();
        Cursor cursor = null;
        Option<GeoPoint> nearest;
        try {
            // Unoffered means offered is 0, NULL or equal to the bound "0". Rows are ordered by
            // squared differences of latitude and longitude in degrees rather than by true
            // distance; the haversine distance is computed only for the row picked.
            cursor = database.rawQuery("SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1",
                    new String[]{String.valueOf(0), String.valueOf(location.latitude), String.valueOf(location.latitude),
                            String.valueOf(location.longitude), String.valueOf(location.longitude)});
            // No matching row leaves nearest empty, and the method returns the default wait.
            if (cursor.moveToFirst()) {
                nearest = new Some<>(new GeoPoint(cursor.getDouble(0), cursor.getDouble(1)));
            } else {
                nearest = None.getInstance();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (nearest.isDefined()) {
            double distance = PlotHelpers.haversineDistance(location.latitude, location.longitude, nearest.get().latitude,
                    nearest.get().longitude);
            String description = "Got location; Got nearest location distance (" + nearest.get().toString() + "); ";
            LocationHistory history = (LocationHistory) intervals.locationHistory;
            // With history disabled the default wait stands. With fewer than sampleCount stored
            // rows the minimum interval is used, so the next request comes soon.
            if (!history.isDisabled()) {
                if (DatabaseUtils.queryNumEntries(history.databaseHelper.getDatabase(), "locationhistory") >= history.sampleCount) {
                    long totalTimeMs = 0L;
                    Location previous = null;
                    double totalDistance = 0.0;
                    // Sums the haversine distances and absolute time gaps between consecutive
                    // samples; abs keeps each gap positive whatever order loadLocations returns.
                    for (Location current : (AbstractSequentialList<Location>) (AbstractSequentialList) history.loadLocations(history.sampleCount)) {
                        if (previous != null) {
                            double stepDistance = PlotHelpers.haversineDistance(previous.getLatitude(),
                                    previous.getLongitude(), current.getLatitude(), current.getLongitude());
                            long stepTimeMs = Math.abs(current.getTime() - previous.getTime());
                            totalDistance += stepDistance;
                            totalTimeMs += stepTimeMs;
                        }
                        previous = current;
                    }
                    // Average speed in meters per second, at least 0.5
                    double speed = Math.max(totalTimeMs > 0L ? totalDistance / (totalTimeMs / 1000.0) : 0.0, 0.5);
                    // A total time of zero gives speed 0, which is raised to the 0.5 floor. The
                    // distance-based wait applies only below maxSpeed, within maxAccuracy and when
                    // not charging; otherwise the default stays. Example: distance 3000, speed 1.5
                    // and speedFactor 2 give 1000 seconds.
                    if (speed < intervals.maxSpeed && location.accuracy <= intervals.maxAccuracy && !fastMode) {
                        lapsedSeconds = distance / speed / intervals.speedFactor;
                    }
                } else {
                    lapsedSeconds = intervals.minInterval;
                }
            }
        }
        return lapsedSeconds;
    }

    private double determineLapsedTimeBasedOnPlotwork(LocationWithAccuracy location, OperationTracker tracker) {
        SettingsFactory intervals = (SettingsFactory) settingsFactory;
        // Starts high so that the first notification's value replaces it through Math.min.
        double lapsedSeconds = 1.5768E08;
        // Active geofence region ids narrow the nearest-notification search.
        Set regionIds = ((NotificationRegionStore) intervals.regionDao).loadActiveNotifications(RegionType.GEOFENCE);
        NotificationStore notificationStore = intervals.notificationStore;
        Context storeContext = intervals.context;
        // The NotificationsLoaded operation begun here is handed, together with the tracker, to
        // the loaded listener.
        tracker.begin("NotificationsLoaded");
        NotificationsLoadedListener loadedListener = new NotificationsLoadedListener(storeContext, tracker);
        ArrayList<CampaignNotification> notifications = (ArrayList) notificationStore.findNearest(location, 100, true,
                RegionType.GEOFENCE, regionIds, loadedListener);
        // No nearby notification gives 0, so onLocationFound falls back to the stationary
        // estimate.
        if (notifications.isEmpty()) {
            lapsedSeconds = 0.0;
        } else {
            // Shortest remaining cooldown over all nearby notifications
            for (CampaignNotification notification : notifications) {
                List<Cooldown> cooldowns = notification.cooldownGroups;
                // Each notification's wait is its longest remaining cooldown, never below 0.
                // Example: a last use 600 seconds ago with a 3600-second cooldown leaves -600 +
                // 3600 = 3000.
                double remainingSeconds = 0.0;
                if (cooldowns != null) {
                    for (Cooldown cooldown : cooldowns) {
                        Option<Long> lastTime = ((CooldownStore) intervals.cooldownDao).findCooldown(cooldown.groupName);
                        if (!lastTime.isEmpty()) {
                            Calendar now = intervals.clock.getUtcCalendar();
                            remainingSeconds = Math.max(remainingSeconds,
                                    (lastTime.get().longValue() - now.getTimeInMillis()) / 1000.0 + cooldown.cooldownSeconds);
                        }
                    }
                }
                // The minimum across notifications wins, so a single nearby notification with no
                // active cooldown brings the result to 0.
                lapsedSeconds = Math.min(lapsedSeconds, remainingSeconds);
            }
        }
        return lapsedSeconds;
    }

    public final void scheduleAlarm(double secondsInTheFuture) {
        // Rounded to whole seconds before logging and scheduling, so 1000.4 becomes 1000.
        long secondsInTheFutureLong = Math.round(secondsInTheFuture);
        Logger.log(context, None.<PlotContext>getInstance(), "LocationSchedulerService", "Next location will be requested in %d seconds.", secondsInTheFutureLong);
        Intent intent = new Intent("com.calravik.scheduled-location-update", null, context, PlotBroadcastHandler.class);
        // Same action, component and request code on every call, so this PendingIntent matches the
        // one scheduled earlier; FLAG_IMMUTABLE is added from Android 12 on.
        PendingIntent alarmTrigger = PendingIntent.getBroadcast(contextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Cancelling first removes any pending scheduled update, so only the new time remains.
        alarmScheduler.alarmManager.cancel(alarmTrigger);
        alarmScheduler.scheduleAfter(secondsInTheFutureLong, alarmTrigger);
    }

    @Override
    public void clearMonitoring(OperationTracker tracker) {
        // Once cleared, the next request waits for the maximum interval until a location result
        // shortens it.
        scheduleAlarm(((SettingsFactory) settingsFactory).maxInterval);
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton("com.calravik.scheduled-location-update");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        String action = intent.getAction();
        // The context is created with the TRIGGER_JOB source and released after matching returns.
        // An empty geofence id set is passed because the alarm names no region.
        if ("com.calravik.scheduled-location-update".equals(action)) {
            //noinspection unchecked
            Option<PlotContext> parentContext = contextRegistry.createContext(TriggerSource.TRIGGER_JOB, Plot.class);
            ((GeofenceMatchService) listener).onGeofencesTriggered(Collections.<String>emptySet(), tracker, parentContext);
            contextRegistry.release(parentContext);
        }
    }
}
