/*
 * Loads the nearest status rows flagged is_latest_match_run = 0, which completeMatchRun produces
 * by demoting a finished run's rows. It hands them, or a message explaining their absence, to a
 * Sink together with location and timing details from settings. execute reads up to 20 such rows
 * in ascending distance order and fills each row's lastReceived from the sent-notification table.
 * When no rows exist, it picks an error message from stored settings in a fixed priority order.
 * Either way the callback is called once per completed execute.
 */
package com.calravik.retail.android.internal.dispatch;

import android.database.Cursor;

import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.query.SearchCriteria;
import com.calravik.retail.android.internal.database.CursorWrapper;
import com.calravik.retail.android.internal.database.NotificationStatusStore;
import com.calravik.retail.android.internal.database.SentStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.LogMessage;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationStatusLoader implements DatabaseWork {

    public final MatchRunNotifier matchRunNotifier;
    public final MatchRunNotifier.Sink callback;

    public NotificationStatusLoader(MatchRunNotifier matchRunNotifier, MatchRunNotifier.Sink callback) {
        this.matchRunNotifier = matchRunNotifier;
        this.callback = callback;
    }

    @Override
    public void execute() {
        NotificationStatusStore statusTable = (NotificationStatusStore) matchRunNotifier.notificationStatusStore;
        // The limit is bound as the string "20" because rawQuery takes only string arguments. The
        // list below is presized to the same 20.
        Cursor cursor = statusTable.databaseHelper.getDatabase()
                .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 order by distance  asc limit ?",
                new String[]{Integer.toString(20)});
        Option<List<NotificationStatus>> notificationStatuses;
        try {
            ArrayList<NotificationStatus> list = new ArrayList<>(20);
            while (cursor.moveToNext()) {
                list.add(statusTable.readNotification(cursor));
            }
            // An empty result becomes None, so the error branch below runs instead of sending an
            // empty list.
            if (list.isEmpty()) {
                notificationStatuses = None.getInstance();
            } else {
                notificationStatuses = new Some<List<NotificationStatus>>(list);
            }
        } finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        if (!notificationStatuses.isEmpty()) {
            for (NotificationStatus notificationStatus : notificationStatuses.get()) {
                // Each row's last received time comes from the sent-notification table; the stored
                // region is never null, as a status without one keeps "".
                notificationStatus.lastReceived = getLatestUpdatedDate(notificationStatus.campaignId, notificationStatus.regionId.getOrElse(null), PlotHelpers.createDateFormat("HH:mm:ss"));
            }

            // The same six settings values are passed in both branches; only the first argument
            // differs, a row list here and a message below.
            callback.handle(new SearchCriteria(notificationStatuses,
                    ((SettingsRepository) matchRunNotifier.settings).getLastLocationAcquired(),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.GEOFENCE),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.BEACON),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.EXTERNAL),
                    ((SettingsRepository) matchRunNotifier.settings).getDate("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((SettingsRepository) matchRunNotifier.settings).getDate("PLOT_LAST_QUICK_DATA_UPDATE")));


        } else {
            // An unset debug flag counts as enabled, so only an explicitly stored false gives
            // DEBUG_MODE_OFF.
            Boolean debugEnabled = ((SettingsRepository) matchRunNotifier.settings).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(true);
            String errorMessage = null;
            if (!debugEnabled) {
                errorMessage = LogMessage.DEBUG_MODE_OFF.message;
            } else {
                // The checks run in order: missing public key, then the permission failure flag,
                // then the location failure flag, each flag defaulting to false when unset, and
                // the first hit wins. For example, with a key stored and both flags true,
                // NO_LOCATION_PERMISSION is chosen.
                Option<String> publicToken = ((SettingsRepository) matchRunNotifier.settings).getString("PLOT_PUBLIC_KEY");
                if (publicToken.isEmpty()) {
                    errorMessage = LogMessage.PUBLIC_TOKEN_NOT_SET.message;
                } else if (((SettingsRepository) matchRunNotifier.settings).getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION").getOrElse(false)) {
                    errorMessage = LogMessage.NO_LOCATION_PERMISSION.message;
                } else if (((SettingsRepository) matchRunNotifier.settings).getBoolean("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION").getOrElse(false)) {
                    errorMessage = LogMessage.NO_LOCATION_DETERMINED.message;
                } else {
                    errorMessage = LogMessage.NOTIFICATIONS_NOT_LOADED_YET.message;
                }
            }

            callback.handle(new SearchCriteria(errorMessage,
                    ((SettingsRepository) matchRunNotifier.settings).getLastLocationAcquired(),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.GEOFENCE),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.BEACON),
                    ((SettingsRepository) matchRunNotifier.settings).getLastMatchRunRegion(RegionType.EXTERNAL),
                    ((SettingsRepository) matchRunNotifier.settings).getDate("PLOT_LAST_FULL_DATA_UPDATE"),
                    ((SettingsRepository) matchRunNotifier.settings).getDate("PLOT_LAST_QUICK_DATA_UPDATE")));


        }
    }

    /**
     * Returns the time of the latest sent notification for this campaign and region, formatted
     * with the given pattern, or an empty string if none was sent.
     */
    private String getLatestUpdatedDate(String campaignIdentifier, String regionIdentifier, SimpleDateFormat timeSDF) {
        // The selection arguments follow the placeholder order, region first, then campaign.
        // Ordering by date_sent DESC with a limit of "1" returns only the most recent send.
        Cursor cursor = ((SentStore) matchRunNotifier.sentStore).dbHelper.getDatabase()
                .query("notification_sent", SentStore.notificationColumns,
                "region_id = ? and campaign_id = ? ", new String[]{regionIdentifier, campaignIdentifier}, null, null, "date_sent DESC", "1");
        Option<SentNotification> maybeNotification;
        try {
            ArrayList<SentNotification> list = new CursorWrapper(SentStore.notificationColumns, cursor)
                    .mapRows(new SentStore.NotificationReader());
            if (list.isEmpty()) {
                maybeNotification = None.getInstance();
            } else {
                maybeNotification = new Some<SentNotification>(list.get(0));
            }
        } finally {
            cursor.close();
        }
        String receivedTime;
        if (maybeNotification.isEmpty()) {
            receivedTime = "";
        } else {
            // getDateSent is used as epoch milliseconds. A send at 14:05:09 in the formatter's
            // time zone formats as "14:05:09".
            receivedTime = timeSDF.format(new Date(maybeNotification.get().getDateSent()));
        }
        return receivedTime;

    }
}
