/*
 * Records, per region type, which notification ids the user is currently inside
 * (notification_entered), which are dwelling with an expiry (notification_dwelling), and which
 * must wait for the user to leave (user_has_to_leave). The constructor registers
 * CreateNotificationTablesMigration with the shared DatabaseHelper, which creates those three
 * tables. Each query narrows rows by region type through buildRegionClause.
 * loadActiveNotifications merges the entered and dwelling ids, while markUserLeft adds rows that
 * filterPending later reads, prunes and matches against the notifications it is given.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.Clock;

public final class NotificationRegionStore implements Emitter {

    public final Clock clock;
    public final DatabaseHelper databaseHelper;

    public NotificationRegionStore(Clock clock, DatabaseHelper databaseHelper) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;

        final SchemaMigration migration = new CreateNotificationTablesMigration(this);
        databaseHelper.addMigration(migration);
    }

    // ------------------------
    // entered regions handling
    // ------------------------

    /**
     * @param notificationIds notificationIds which are currently active
     * @param regionType      region type the ids belong to
     */
    public void saveEntered(Set<String> notificationIds, RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            // Deleting every row of this region type first makes the given set replace the stored
            // one rather than extend it; an empty set just clears the region type.
            db.delete("notification_entered", buildRegionClause(regionType), null);

            for (String notificationId : notificationIds) {
                final ContentValues values = new ContentValues();
                values.put("notification_id", notificationId);
                values.put("region_type", regionType.id);
                db.insert("notification_entered", null, values);
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    public Set<String> loadEntered(RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final Cursor c = db.query(
                "notification_entered",
                new String[]{"notification_id"},
                buildRegionClause(regionType), null, null, null, null
        );

        try {
            final Set<String> notificationIds = new HashSet<>();

            // No matching rows yields an empty mutable set, and the cursor is closed in finally
            // even when reading fails.
            while (c.moveToNext()) {
                notificationIds.add(c.getString(0));
            }

            return notificationIds;
        } finally {
            c.close();
        }
    }


    public Set<String> loadActiveNotifications(RegionType regionType) {
        // A null date means no expiry filter, so every dwelling row of this region type counts; an
        // id found in both tables appears once in the result.
        final Collection<String> dwellingNotificationIds = loadDwellingIds(null, regionType);
        final Set<String> enteredIds = loadEntered(regionType);
        final Set<String> activeNotifications = new HashSet<>(dwellingNotificationIds.size() + enteredIds.size());
        activeNotifications.addAll(enteredIds);
        activeNotifications.addAll(dwellingNotificationIds);

        return activeNotifications;
    }

    // -------------------------
    // dwelled regions handling
    // -------------------------

    public final Set<String> loadDwellingIds(Date date, RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final Cursor c = db.query(
                "notification_dwelling",
                new String[]{"notification_id", "expires"},
                buildRegionClause(regionType), null, null, null, null
        );


        try {
            if (c.moveToFirst()) {
                final Set<String> notificationIds = new HashSet<>();

                while (!c.isAfterLast()) {
                    // expires is read as whole seconds and scaled to milliseconds, and a row is
                    // kept when that moment is before date: expires 100 gives 100000 ms, which is
                    // kept for a date of 200000 ms but not for 50000 ms.
                    if (date == null || new Date(c.getLong(1) * 1000L).before(date)) {
                        notificationIds.add(c.getString(0));
                    }
                    c.moveToNext();
                }

                // Callers get a read-only set here, or the shared empty set when no rows match, so
                // they must not modify the result.
                return Collections.unmodifiableSet(notificationIds);
            } else {
                return Collections.emptySet();
            }
        } finally {
            c.close();
        }
    }

    // --------------------------
    // user leave regions handling
    // --------------------------
    public final Set<String> loadUserLeftIds(SQLiteDatabase db, RegionType regionType ) {
        // Unlike the other loaders, this one queries the database passed in and returns a mutable
        // set.
        final Set<String> notificationIds = new HashSet<>();

        Cursor c = db.query(
                "user_has_to_leave",
                new String[]{"notification_id"},
                buildRegionClause(regionType), null, null, null, null
        );
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    notificationIds.add(c.getString(0));
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }

        return notificationIds;
    }

    /**
     * This notification id requires the user to leave the region before it can
     * be shown again.
     */
    public void markUserLeft(String notificationId, RegionType regionType) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final ContentValues values = new ContentValues();
        values.put("notification_id", notificationId);
        values.put("region_type", regionType.id);
        // notification_id alone is the primary key, so a second call for the same id leaves the
        // existing row and its region type unchanged, even when the region type differs.
        db.insertWithOnConflict("user_has_to_leave", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Removes stale user_has_to_leave entries and returns the given notifications
     * whose id was listed there.
     */
    public Set<CampaignNotification> filterPending(Collection<? extends CampaignNotification> in, RegionType regionType) {
        final Set<String> notificationIdsSet = new HashSet<>();
        for (CampaignNotification n : in) {
            if (!n.triggerOnExit) { // only notifications not triggered on exit are kept
                notificationIdsSet.add(n.getUniqueId());
            }
        }

        final SQLiteDatabase db = databaseHelper.getDatabase();
        // Loaded before the clean-up, so the set still holds ids that are deleted below, and those
        // ids are still matched when the result is built.
        final Set<String> userLeftIdsAndClean = loadUserLeftIds(db, regionType);

        // Clean up user left
        try {
            for (String userLeftNotificationId : userLeftIdsAndClean) {
                if (!notificationIdsSet.contains(userLeftNotificationId)) {
                    // A row is removed when its id is not among the non-exit-triggered
                    // notifications passed in, which covers ids of exit-triggered ones and ids no
                    // longer given. The delete matches on the id alone, not on the region type.
                    db.delete("user_has_to_leave", "notification_id = ?", new String[]{userLeftNotificationId});
                }
            }

        } catch (Exception e) {
            // failures during clean up are ignored
            e.getMessage();
        }
        final Set<CampaignNotification> out = new HashSet<CampaignNotification>();
        for (CampaignNotification n : in) {
            // Given A (not exit-triggered) and B (exit-triggered), with stored ids A, B and C,
            // rows B and C are deleted above, yet both A and B are returned.
            if (userLeftIdsAndClean.contains(n.getUniqueId())) {
                out.add(n);
            }
        }

        return out;
    }

    // ------------------------
    // utils
    // ------------------------

    public final String buildRegionClause(RegionType regionType) {
        // The region id is written into the SQL text rather than bound as an argument, so an id of
        // 2 gives "region_type = 2".
        return "region_type = " + regionType.id;
    }

}
