/*
 * Creates and upgrades the notification table. create drops any existing table and index, then
 * builds the current schema with an index on id. upgrade runs two independent steps keyed on the
 * stored version, so a database below 24 goes through both. The first step removes older tables
 * and rebuilds notification empty. The second copies rows into a fresh table with the same column
 * list and swaps it in, keeping the data.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationTableMigration implements SchemaMigration {

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old notification table is dropped, not copied, so its rows are lost on this path;
        // the retired notifications and beacons tables go too.
        if (oldVersion < 24) {
            db.execSQL("DROP TABLE IF EXISTS " + "notifications");
            db.execSQL("DROP TABLE IF EXISTS " + "beacons");
            db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            db.execSQL("DROP TABLE IF EXISTS " + "notification" + ";");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "notification" + " (id INTEGER NOT NULL PRIMARY KEY, " +
                    "campaignid integer NOT NULL, " +
                    "geofence_id varchar, " +
                    "latitude real, " +
                    "longitude real, " +
                    "match_range integer, " +
                    "match_range_lat real, " +
                    "match_range_long real, " +
                    "offered boolean, " +
                    "delete_after_match boolean, " +
                    "opening_hours_mon integer, " +
                    "opening_hours_tue integer, " +
                    "opening_hours_wed integer, " +
                    "opening_hours_thu integer, " +
                    "opening_hours_fri integer, " +
                    "opening_hours_sat integer, " +
                    "opening_hours_sun integer, " +
                    "beacon_uuid varchar, " +
                    "beacon_major_id integer, " +
                    "beacon_minor_id integer, " +
                    "region_label varchar, " +
                    "is_polygon boolean, " +
                    "is_external_region boolean );");
            db.execSQL("CREATE INDEX notification_id_idx ON " + "notification" + "(id)");
        }

        // When oldVersion is below 24, this also runs right after the step above and copies the
        // just-built empty table.
        if (oldVersion < 25) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "notification_tmp" +
                    " (id INTEGER NOT NULL PRIMARY KEY, " +
                    "campaignid integer NOT NULL, " +
                    "geofence_id varchar, " +
                    "latitude real, " +
                    "longitude real, " +
                    "match_range integer, " +
                    "match_range_lat real, " +
                    "match_range_long real, " +
                    "offered boolean, " +
                    "delete_after_match boolean, " +
                    "opening_hours_mon integer, " +
                    "opening_hours_tue integer, " +
                    "opening_hours_wed integer, " +
                    "opening_hours_thu integer, " +
                    "opening_hours_fri integer, " +
                    "opening_hours_sat integer, " +
                    "opening_hours_sun integer, " +
                    "beacon_uuid varchar, " +
                    "beacon_major_id integer, " +
                    "beacon_minor_id integer, " +
                    "region_label varchar, " +
                    "is_polygon boolean, " +
                    "is_external_region boolean );"
            );
            // SELECT * copies by column position, so notification must have the same 23 columns in
            // this order. A different count makes the INSERT fail, and a different order puts
            // values in the wrong columns.
            db.execSQL("INSERT INTO notification_tmp SELECT * FROM notification");


            // The index is dropped before the table and rebuilt after the rename, so it ends up on
            // the new table under the same name.
            db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            db.execSQL("DROP TABLE IF EXISTS " + "notification");
            // From here on, notification_tmp no longer exists; the copy is the notification table.
            db.execSQL("ALTER TABLE notification_tmp RENAME TO notification");
            db.execSQL("CREATE INDEX notification_id_idx ON " + "notification" + "(id)");
        }
    }

    @Override
    public void create(SQLiteDatabase db) {
        // The index is dropped first so the CREATE INDEX below, which has no IF NOT EXISTS, does
        // not fail on an existing name.
        db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
        db.execSQL("DROP TABLE IF EXISTS " + "notification" + ";");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "notification" + " (id INTEGER NOT NULL PRIMARY KEY, " +
                "campaignid integer NOT NULL, " +
                "geofence_id varchar, " +
                "latitude real, " +
                "longitude real, " +
                "match_range integer, " +
                "match_range_lat real, " +
                "match_range_long real, " +
                "offered boolean, " +
                "delete_after_match boolean, " +
                "opening_hours_mon integer, " +
                "opening_hours_tue integer, " +
                "opening_hours_wed integer, " +
                "opening_hours_thu integer, " +
                "opening_hours_fri integer, " +
                "opening_hours_sat integer, " +
                "opening_hours_sun integer, " +
                "beacon_uuid varchar, " +
                "beacon_major_id integer, " +
                "beacon_minor_id integer, " +
                "region_label varchar, " +
                "is_polygon boolean, " +
                "is_external_region boolean );");
        db.execSQL("CREATE INDEX notification_id_idx ON " + "notification" + "(id)");
    }

}
