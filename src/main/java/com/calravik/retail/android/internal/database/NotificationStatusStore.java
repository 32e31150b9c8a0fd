/*
 * Persists notification status records in the notification_status table and turns cursor rows back
 * into NotificationStatus objects. The constructor registers the table's schema migration with the
 * shared DatabaseHelper. insertNotification writes the 14 columns in table order, and
 * readNotification reads them back by position 0 to 13, so both rely on that one column order.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Notifier;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

/**
 * Stores notification statuses in the notification_status table.
 **/
public final class NotificationStatusStore implements Notifier {


    public final DatabaseHelper databaseHelper;

    public NotificationStatusStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        registerMigration(databaseHelper);
    }

    /**
     * Static, so the schema can be registered on a helper without building a store; the
     * constructor calls it for its own helper.
     */
    public static void registerMigration(DatabaseHelper databaseHelper) {
        final SchemaMigration migration = new SchemaMigration() {
            public void create(SQLiteDatabase db) {
                // Dropping first means create always leaves an empty notification_status table,
                // whatever existed before.
                db.execSQL("DROP TABLE IF EXISTS notification_status;");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS notification_status(" +
                                "id TEXT NOT NULL, " +
                                "geofence_name TEXT NOT NULL, " +
                                "distance INTEGER NOT NULL, " +
                                "type TEXT NOT NULL, " +
                                "message TEXT , " +
                                "region_id TEXT NOT NULL, " +
                                "campaign_id TEXT NOT NULL, " +
                                "experiment_id TEXT, " +
                                "trigger_type TEXT , " +
                                "reason TEXT," +
                                "is_latest_match_run INTEGER NOT NULL," +
                                "match_range INTEGER NOT NULL, " +
                                "latitude TEXT NOT NULL, " +
                                "longitude TEXT NOT NULL, " +
                                "PRIMARY KEY (id, is_latest_match_run) " +
                                ") ");
            }

            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Databases below version 24 have the table rebuilt, which discards all stored
                // statuses; newer ones keep their rows.
                if (oldVersion < 24) {
                    create(db);
                }
            }
        };

        databaseHelper.addMigration(migration);
    }

    public void insertNotification(final NotificationStatus status) {
        // matchRun is stored in is_latest_match_run, which forms the primary key together with id,
        // so one id can have one row per matchRun value.
        int matchingRunAsInt = status.matchRun;
        // Only constraint failures are caught. An insert that repeats an existing (id,
        // is_latest_match_run) pair, or that carries null into a NOT NULL column, is dropped
        // silently, while other database errors reach the caller.
        try {
            final SQLiteDatabase db = this.databaseHelper.getDatabase();
            // Values bind to the placeholders by position, so this array must follow the column
            // list exactly.
            db.execSQL(
                    "INSERT INTO notification_status" +
                            " (id, geofence_name, distance, type, message, region_id, campaign_id, experiment_id, trigger_type, reason, is_latest_match_run, match_range, latitude, longitude)" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            status.id,
                            status.geofenceName,
                            status.distance,
                            status.regionType.typeName,
                            status.message,
                            // The plain values, not the options, so the console can find the sent
                            // notification and the range; "" and 0 stand for none, as the columns
                            // are NOT NULL.
                            status.regionId.getOrElse(""),
                            status.campaignId,
                            status.experimentId,
                            status.triggerType,
                            status.reason,
                            matchingRunAsInt,
                            status.matchRange.getOrElse(0),
                            status.latitude.toString(),
                            status.longitude.toString()
                    });
        } catch (SQLiteConstraintException e) {
            //swallow
        }
    }

    /**
     * Expects the cursor's columns in table order, as a SELECT * on notification_status returns
     * them. Only a NULL cell gives None for region id and match range, so the "" and 0 that
     * insertNotification writes come back as Some("") and Some(0). The type text is mapped back
     * through RegionType.fromTypeName.
     */
    public final NotificationStatus readNotification(Cursor c){
        return new NotificationStatus(
                c.getString(0),
                c.getString(1),
                c.getInt(2),
                RegionType.fromTypeName(c.getString(3)),
                c.getString(4),
                c.isNull(5) ? None.getInstance() : new Some<>(c.getString(5)),
                c.getString(6),
                c.getString(7),
                c.getString(8),
                c.getString(9),
                c.getInt(10),
                c.isNull(11) ? None.<Integer>getInstance() : new Some<>(c.getInt(11)),
                c.getString(12),
                c.getString(13)
        );
    }
}
