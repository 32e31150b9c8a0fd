/*
 * Reacts to location updates by judging whether the device has moved far enough from the stored
 * notifications location to count as a significant change. If it has, a geofence match runs under
 * a freshly created trigger context. When no location is stored, any update counts as significant.
 * The listener field is shared state that must be set before a significant update arrives.
 * Subclasses supply registration and unregistration of the underlying update source.
 */
package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.internal.bootstrap.PlotHelpers.haversineDistance;
import static com.calravik.retail.android.internal.bootstrap.PlotHelpers.requireNonNull;
import static com.calravik.retail.android.internal.support.Logger.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * Base trigger that reacts to significant location changes.
 */
public abstract class SlcTriggerBase implements IntentHandler {

    /**
     * Distance in meters for haversineDistance; movement must strictly exceed it.
     */
    private final static double SIGNIFICANT_DISTANCE_METERS = 50;

    public final Context context;
    public final Formatter settings;
    public NotificationLookup triggerRepository;
    public Handle listener;

    public SlcTriggerBase(Context context, Formatter settings, NotificationLookup triggerRepository) {
        this.context = requireNonNull(context);
        this.settings = requireNonNull(settings);
        this.triggerRepository = requireNonNull(triggerRepository);
    }

    public void onLocationUpdate(Option<LocationWithAccuracy> update, OperationTracker tracker, SQLiteDatabase db) {
        // An empty update does nothing: no log, no match and no trigger context.
        if (!update.isEmpty()) {
            LocationWithAccuracy loc = update.get();
            Option<GeoPoint> oldLocation = ((SettingsRepository) settings).getNotificationsLocation();
            if (!oldLocation.isEmpty()) oldLocation.get();
            // Example: a stored point and a new fix 60 m apart give 60 > 50 and start a match,
            // while exactly 50 m is logged as not significant and ignored.
            if (oldLocation.isEmpty()
                    || haversineDistance(
                    loc.latitude, loc.longitude,
                    oldLocation.get().latitude, oldLocation.get().longitude) > SIGNIFICANT_DISTANCE_METERS) {

                // The trigger is created before matching so the match and its logs share one
                // source, and it is released only after the match returns. listener must already be
                // set to a GeofenceMatchService, or the cast fails.
                Option<PlotContext> trigger = triggerRepository.createContext(TriggerSource.TRIGGER_SLC, this.getClass());
                log(context, trigger, "SlcTrigger", "Detected significant movement - %.4f,%.4f (%d)",
                        loc.latitude, loc.longitude, (int) loc.accuracy);

                ((GeofenceMatchService) listener).onSignificantLocationChange(tracker, db, trigger);
                triggerRepository.release(trigger);
            } else {
                // The ignore path logs without a trigger, since no context is created for it.
                log(context, None.getInstance(), "SlcTrigger",
                        "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)",
                        loc.latitude, loc.longitude, (int) loc.accuracy);
            }
        }
    }

    public abstract void unregister(OperationTracker tracker);

    /**
     * The distance passed here does not change this class's own check, which always compares
     * against the fixed 50 m threshold.
     */
    public abstract void register(int distanceMeters, OperationTracker tracker);
}
