/*
 * Throttler step that decides whether to refresh notification data. Push triggers pass at once.
 * Otherwise it reads the last update time, last location, distance trigger and force flag from
 * settings, then works out whether the device moved far enough and how much time has passed. It
 * then either reports true without sending, or stamps the update time, clears the force flag and
 * sends every stored event with the current location, accuracy and beacon version. In the second
 * case the send receives the callback and reports the final result.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Set;

public class ThrottledUpdateCheck implements BasicNotificationService.Throttler {

    public final BasicNotificationService service;

    public final TriggerSource trigger;

    /**
     * Context of the trigger, if any.
     */
    public final Option context;

    /**
     * When true, the update goes ahead whatever the distance and interval checks say.
     */
    public final boolean idealWindow;
    public final LocationWithAccuracy location;

    public ThrottledUpdateCheck(BasicNotificationService service, TriggerSource trigger, Option context, LocationWithAccuracy location, boolean idealWindow) {
        this.service = service;
        this.trigger = trigger;
        this.context = context;
        this.location = location;
        this.idealWindow = idealWindow;
    }

    @Override
    public void run(NotificationCallbacks.Callback callback) {
        // A push trigger skips every check and reports true without sending anything.
        if (TriggerSource.TRIGGER_PUSH.equals(trigger)) {
            callback.onResult(true, context);
            return;
        }

        long timeStamp = service.clock.getUtcCalendar().getTimeInMillis();
        // A missing timestamp defaults to 0, so the first check sees a huge time difference and
        // the maximum interval counts as passed.
        long updateTimeStamp = ((SettingsRepository) service.preferences).getLong("PLOT_NOTIFICATIONS_TIMESTAMP").getOrElse(0L);

        Option<GeoPoint> lastUpdateLocation = ((SettingsRepository) service.preferences).getNotificationsLocation();
        // A missing distance trigger defaults to 0, which makes the threshold 0, so any positive
        // distance counts as movement.
        int distanceTrigger = ((SettingsRepository) service.preferences).getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").getOrElse(0);

        boolean forceUpdate = ((SettingsRepository) service.preferences).getBoolean("PLOT_NOTIFICATIONS_FORCE_UPDATE").getOrElse(false);
        // A forced update swaps the minimum interval for the forced-update interval.
        int minimumInterval = forceUpdate ?
                service.forceUpdateInterval :
                ((SettingsRepository) service.preferences).getInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL")
                        .getOrElse(service.minUpdateInterval);

        // Without a previous update location the device counts as moved
        boolean checkDistancePassed = lastUpdateLocation.isEmpty() ||
                        (PlotHelpers.distanceToNearestLocation(lastUpdateLocation.get(), new Some(location)) >
                        distanceTrigger * service.distanceThreshold);

        // A forced update stands in for movement, but the minimum and suspend intervals below can
        // still hold it back.
        boolean checkDistance = checkDistancePassed || forceUpdate;

        final long timeDiff = timeStamp - updateTimeStamp;
        // Intervals are in seconds and timestamps in milliseconds, hence the 1000L factor, which
        // also keeps the product in long arithmetic. Math.abs makes a clock set backwards count
        // like elapsed time. Example: a minimum of 300 and a difference of 120000 ms gives 120000
        // < 300000, so the update is still too recent.
        final boolean withinMinUpdateInterval = Math.abs(timeDiff) < minimumInterval * 1000L;
        final boolean maxUpdateIntervalPassed = Math.abs(timeDiff) > BasicNotificationService.getSuspendInterval(service) * 1000L;
        // A missing PLOT_SUSPEND_INTERVAL makes this limit 0, and an absolute difference is never
        // below 0, so it then never blocks.
        final boolean withinSuspendInterval =
                Math.abs(timeDiff) <
                        ((SettingsRepository) service.preferences).getInt("PLOT_SUSPEND_INTERVAL")
                                .getOrElse(0) * 1000L;

        // These branches only log; the decision itself comes from the check below.
        if (idealWindow) {
            Logger.log(service.context, context, "BasicNotificationService", "Performing data update during ideal window.");
        } else if(checkDistancePassed) {
            if (withinMinUpdateInterval) {
                Logger.log(service.context, context, "BasicNotificationService", "Device has moved significantly, but previous update was too recent.");
            } else {
                Logger.log(service.context, context, "BasicNotificationService", "Device has moved significantly.");
            }
        }

        // Skip the update unless the maximum interval has passed, this is the ideal window,
        // or the device moved (or an update is forced) outside the minimum and suspend intervals.
        if (!maxUpdateIntervalPassed && !idealWindow &&
               (!checkDistance || withinMinUpdateInterval || withinSuspendInterval)) {
            callback.onResult(true, context);
            return;
        }

        // The version stays an Option and may be empty when no beacon version has been stored.
        Option<Long> version = ((SettingsRepository) service.preferences).getLong("PLOT_BEACON_NOTIFICATION_VERSION");
        ((SettingsRepository) service.preferences).putLong("PLOT_NOTIFICATIONS_TIMESTAMP",
                service.clock.getUtcCalendar().getTimeInMillis());

        // Reset force
        if (forceUpdate) {
            ((SettingsRepository) service.preferences).setNotificationsForceUpdate(false);
        }

        // Every stored event is sent, not a filtered subset; reading location.accuracy requires a
        // non-null location at this point.
        Set<Event> events = service.eventManager.getAllEvents();
        BasicNotificationService.sendEvents(service, events, location, Float.valueOf(location.accuracy), version,
                trigger, callback, context);
    }
}
