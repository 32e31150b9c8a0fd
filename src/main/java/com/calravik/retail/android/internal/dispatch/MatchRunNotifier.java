/*
 * Records why each campaign notification did or did not fire during a match run, as rows in the
 * notification_status table, and rotates those rows when a run ends. recordMatchResult filters and
 * classifies a result, storeStatus measures the distance and inserts a row, and updateReason edits
 * rows of the latest run. completeMatchRun deletes the previous run's rows for a region type,
 * demotes the latest rows, and fills in distances from a recent location. It also saves that
 * location and the run time in settings. With enabled false, completeMatchRun, clearLatestMatchRun
 * and the two failure setters return at once, and recordMatchResult stores nothing.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Cache;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Notifier;
import com.calravik.retail.android.internal.api.Reporter;
import com.calravik.retail.android.internal.database.NotificationStatusStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogMessage;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.query.SearchCriteria;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.LinkedList;

public class MatchRunNotifier implements EmptyMarker {
    public final boolean enabled;

    /**
     * Declared as Notifier, but every use in this class and in NotificationStatusLoader casts it
     * to NotificationStatusStore, so the argument must be one.
     */
    public final Notifier notificationStatusStore;
    public final Formatter settings;
    public final Reporter notificationStore;
    public final Cache sentStore;
    public final Clock clock;
    public final AppConfig databaseThread;
    public final Emitter regionStore;
    public final Context appContext;

    /**
     * No method here adds to it. completeMatchRun reads its last entry for distances, then trims
     * it and saves its first entry.
     */
    public LinkedList<LocationWithAccuracy> recentLocations;

    /**
     * Receives the SearchCriteria that NotificationStatusLoader builds from the stored rows or
     * from an error message.
     */
    public interface Sink {
        void handle(SearchCriteria criteria);
    }

    public MatchRunNotifier(Notifier notificationStatusStore, Formatter settings, Reporter notificationStore, Cache sentStore,
                               Clock clock, AppConfig databaseThread, Context appContext, Emitter regionStore, boolean enabled) {

        PlotHelpers.requireNonNull(notificationStatusStore);
        PlotHelpers.requireNonNull(settings);
        PlotHelpers.requireNonNull(notificationStore);
        PlotHelpers.requireNonNull(sentStore);
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(databaseThread);
        PlotHelpers.requireNonNull(regionStore);

        this.enabled = enabled;

        this.notificationStatusStore = notificationStatusStore;
        this.settings = settings;
        this.notificationStore = notificationStore;
        this.sentStore = sentStore;
        this.clock = clock;
        this.databaseThread = databaseThread;
        this.regionStore = regionStore;
        this.appContext = appContext;
        this.recentLocations = new LinkedList<>();
    }

    public void completeMatchRun(RegionType regionType) {
        if (!enabled) {
            return;
        }
        ((SettingsRepository) settings).putDate("PLOT_LAST_MATCH_RUN_REGION_" + regionType.typeName, clock.getUtcCalendar().getTime());
        SQLiteDatabase database = ((NotificationStatusStore) notificationStatusStore).databaseHelper.getDatabase();
        // This delete must run before the demotion that follows. In the other order, the rows just
        // demoted to 0 would be deleted too, leaving nothing from the run that just ended.
        database.execSQL("DELETE FROM notification_status where is_latest_match_run = 0 and type=? ",
                new Object[]{regionType.typeName});
        database.execSQL("UPDATE notification_status set is_latest_match_run = 0 where is_latest_match_run = 1 and type=? ",
                new Object[]{regionType.typeName});

        // The distance reference is the list's last element; an empty list skips the distance
        // update entirely.
        Option<LocationWithAccuracy> lastLocation = !this.recentLocations.isEmpty() ? new Some<LocationWithAccuracy>(this.recentLocations.getLast()) : None.getInstance();
        if (!lastLocation.isEmpty()) {
            NotificationStatusStore statusTable = (NotificationStatusStore) notificationStatusStore;
            // Reads beacon-type rows flagged 0, independent of the regionType argument.
            Cursor cursor = statusTable.databaseHelper.getDatabase()
                    .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 and type= ?",
                    new String[]{RegionType.BEACON.typeName});
            ArrayList<NotificationStatus> notificationStatuses;
            // All rows are read into memory and the cursor is closed before any UPDATE is issued.
            try {
                notificationStatuses = new ArrayList<>();
                while (cursor.moveToNext()) {
                    notificationStatuses.add(statusTable.readNotification(cursor));
                }
            } finally {
                cursor.close();
            }

            for (NotificationStatus notificationStatus : notificationStatuses) {
                GeoPoint previousLocation = new GeoPoint(notificationStatus.latitude, notificationStatus.longitude);
                // The distance is truncated by the int cast before it is stored, so 12.9 is
                // written as 12.
                double distance = PlotHelpers.distanceToNearestLocation(lastLocation.get(), new Some<GeoPoint>(previousLocation));
                ((NotificationStatusStore) notificationStatusStore).databaseHelper.getDatabase()
                        .execSQL("UPDATE notification_status set distance = ? where id = ?",
                        new Object[]{Integer.valueOf((int) distance), notificationStatus.id});
            }
        }

        // Removes the last entry only when at least two remain, so a single location survives. For
        // example, [A, B, C] becomes [A, B].
        if (recentLocations.size() > 1) {
            recentLocations.removeLast();
        }

        // The first entry is saved as latitude, longitude and accuracy joined by colons.
        if (!recentLocations.isEmpty()) {
            LocationWithAccuracy locationWithAccuracy = recentLocations.getFirst();
            ((SettingsRepository) settings).putSetting("PLOT_LAST_LOCATION_ACQUIRED",
                    locationWithAccuracy.latitude + ":" + locationWithAccuracy.longitude + ":" + locationWithAccuracy.accuracy);
        }
    }



    /**
     * Removes only the latest run's rows of this type and keeps the previous run's rows for the
     * loader.
     */
    public void clearLatestMatchRun(RegionType regionType) {
        if (!enabled) {
            return;
        }
        ((NotificationStatusStore) notificationStatusStore).databaseHelper.getDatabase()
                .execSQL("DELETE FROM notification_status where is_latest_match_run = 1 and type=?",
                new Object[]{regionType.typeName});
    }


    public void recordMatchResult(CampaignNotification notification, boolean wasFenceEntered, boolean isInsideFence, boolean isLocationAccurate, LocationWithAccuracy locationIn, RegionType regionType) {
        // Polygon notifications never produce a status row.
        if (notification.isPolygon) {
            return;
        }
        // An inaccurate location records one generic reason in place of the fence classification.
        if (!isLocationAccurate) {
            if (isEligible(notification)) {
                storeStatus(notification, LogMessage.INACCURATE_LOCATION.message, locationIn);
            }
        } else {
            if (isEligible(notification)) {
                // For example, wasFenceEntered true with isInsideFence false reaches the second
                // branch and stores the EXIT_STILL_IN_GEOFENCE text for the region type.
                if (wasFenceEntered && isInsideFence) {
                    storeStatus(notification, LogMessage.ENTER_STILL_IN_GEOFENCE.messageFor(regionType), locationIn);
                } else if (wasFenceEntered) {
                    storeStatus(notification, LogMessage.EXIT_STILL_IN_GEOFENCE.messageFor(regionType), locationIn);
                } else if (isInsideFence) {
                    storeStatus(notification, LogMessage.ENTER_NOT_IN_GEOFENCE.messageFor(regionType), locationIn);
                } else {
                    storeStatus(notification, LogMessage.EXIT_NOT_IN_GEOFENCE.messageFor(regionType), locationIn);
                }
            }
        }
    }

    public final void updateReason(String id, String reason) {
        // Nothing changes while notifications are disabled for the app, and only rows of the
        // latest run with this id match.
        if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            ((NotificationStatusStore) notificationStatusStore).databaseHelper.getDatabase()
                    .execSQL("UPDATE notification_status set reason = ? where is_latest_match_run = 1 and id = ?",
                    new String[]{reason, id});
        }
    }

    public final void storeStatus(CampaignNotification notification, String reason, LocationWithAccuracy locationIn) {
        // The distance is computed the same way whether or not the notification permission is
        // granted; only the stored reason differs.
        double distance = PlotHelpers.distanceToNearestLocation(locationIn, notification.location);

        if (NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            ((NotificationStatusStore) notificationStatusStore).insertNotification(new NotificationStatus(notification, distance, reason));
        } else {
            ((NotificationStatusStore) notificationStatusStore).insertNotification(new NotificationStatus(notification, distance, LogMessage.NO_NOTIFICATION_PERMISSIONS.message));
        }
    }

    /**
     * A disabled notifier, a geotrigger or a contextual-page notification is never recorded.
     */
    public final boolean isEligible(CampaignNotification notification) {
        return (enabled && !notification.geotrigger && !notification.contextualPage);
    }

    public void setLocationFailed(boolean couldNotDetermineLocation) {
        if (!enabled) {
            return;
        }
        // Stored as the string "true" or "false". NotificationStatusLoader reads it back with
        // getBoolean when choosing its error message.
        String couldNotDetermineLocationString = couldNotDetermineLocation ? "true" : "false";
        ((SettingsRepository) settings).putSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", couldNotDetermineLocationString);
    }

    public void setLocationPermissionFailed(boolean failed) {
        if (!enabled) {
            return;
        }
        String failedString = failed ? "true" : "false";
        ((SettingsRepository) settings).putSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", failedString);
    }
}
