/*
 * Defines the geohash_notification join table, which links geohash ids to notification ids, and
 * precompiles an insert statement for one pair. createTable only adds a SchemaMigration to
 * dbHelper.migrations; its SQL runs when the helper later calls create or upgrade.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class GeohashNotificationTable extends BaseStore {

	public final SQLiteStatement insertStatement;

	public static void createTable(DatabaseHelper dbHelper) {
        SchemaMigration migration = new SchemaMigration() {

            @Override
            public void create(SQLiteDatabase db) {
                // The indexes and the table are dropped first, so create also rebuilds from
                // scratch when upgrade calls it; any existing links are lost.
                db.execSQL("DROP INDEX IF EXISTS geohash_notification_geohashid_idx");
                db.execSQL("DROP INDEX IF EXISTS geohash_notification_notification_idx");
                db.execSQL("DROP TABLE IF EXISTS geohash_notification;");
                // The composite primary key rejects a duplicate geohash and notification pair, and
                // ON DELETE CASCADE removes links when either parent row is deleted, provided
                // SQLite foreign key enforcement is switched on.
                String createScript = "CREATE TABLE IF NOT EXISTS geohash_notification ("
                                        +"geohashid integer(5) NOT NULL, "
                                        +"notificationid integer(8) NOT NULL, "
                                        +"PRIMARY KEY (geohashid, notificationid), "
                                        +"FOREIGN KEY(geohashid) REFERENCES geohash(id) ON DELETE Cascade, "
                                        +"FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade"
                                        +")";
                db.execSQL(createScript);
                db.execSQL("CREATE INDEX geohash_notification_geohashid_idx ON geohash_notification(geohashid)");
                db.execSQL("CREATE INDEX geohash_notification_notification_idx ON geohash_notification(notificationid)");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only databases older than version 24 take this branch: oldVersion 23 drops the
                // notifications and beacons tables and rebuilds this one, while 24 or newer leaves
                // everything untouched.
                if (oldVersion < 24) {
                    db.execSQL("DROP TABLE IF EXISTS notifications");
                    db.execSQL("DROP TABLE IF EXISTS beacons");
                    this.create(db);
                }
            }
        };

        dbHelper.migrations.add(migration);

    }

	public GeohashNotificationTable(SQLiteDatabase db) {
		super(db);
		// Compiled once per instance; callers bind geohashid to index 1 and notificationid to
		// index 2 before executing.
		insertStatement = db.compileStatement("INSERT INTO geohash_notification(geohashid, notificationid) VALUES (?, ?)");
	}

    @Override
    public String getTableName() {
        return "geohash_notification";
    }
}
