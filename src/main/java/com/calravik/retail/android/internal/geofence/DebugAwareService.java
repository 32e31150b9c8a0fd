package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.dispatch.NotificationsListener;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogRecord;
import com.calravik.retail.android.internal.model.CampaignNotification;

import java.util.List;

/**
 * Receives match results, updates tracked geofences and sends the nearest notifications.
 */
public class DebugAwareService implements NotificationsListener {

    public final CommonMatchingService owner;
    public final OperationTracker tracker;
    public Boolean debugEnabled;

    public DebugAwareService(CommonMatchingService owner, final OperationTracker tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    @Override
    public void onNotificationsLoaded(final List<LogRecord> pendingGeofences, final List<CampaignNotification> geofencedNotifications, final LocationWithAccuracy location) {
        // Cast without a check; owner.matchRunNotifier has to be a MatchRunNotifier.
        final MatchRunNotifier notifier = (MatchRunNotifier) owner.matchRunNotifier;
        for (LogRecord record : pendingGeofences) {
            // Only records of eligible notifications get a status row with their reason;
            // others are skipped.
            if (notifier.isEligible(record.notification)) {
                notifier.storeStatus(record.notification, record.message.message, location);
            }
        }
        PlotHelpers.sendNearestNotifications(geofencedNotifications, owner.context, tracker);
        // Balances an earlier increment under the same tag, so this has to run exactly once per
        // onNotificationsLoaded call.
        tracker.end("CommonMatchingService");
    }

    /**
     * Never empty: every call ends the operation begun for it and sends the nearest notifications.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Read once and cached; later changes to the stored setting are not seen by this instance.
     */
    public boolean isDebugEnabled() {
        if (debugEnabled == null) {
            // A missing setting counts as disabled.
            debugEnabled = ((SettingsRepository) owner.preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false);
        }
        return debugEnabled;
    }
}
