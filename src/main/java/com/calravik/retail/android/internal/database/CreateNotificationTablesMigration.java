package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database structure:
 * <p>
 * notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL,
 * region_type INT NOT NULL );
 * <p>
 * user_has_to_leave ( notification_id TEXT PRIMARY KEY NOT NULL,
 * region_type INT NOT NULL );
 * <p>
 * notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL,
 * expires TEXT,
 * region_type INT NOT NULL );
 **/
public class CreateNotificationTablesMigration implements SchemaMigration {

    /**
     * The argument is not kept.
     */
    public CreateNotificationTablesMigration(NotificationRegionStore regionStore) {
    }

    /**
     * Drops before creating, so running create on an existing database clears all region state.
     */
    public void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notification_entered;");
        db.execSQL("DROP TABLE IF EXISTS user_has_to_leave;");
        db.execSQL("DROP TABLE IF EXISTS notification_dwelling;");
        db.execSQL("CREATE TABLE notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL, region_type INT NOT NULL);");
        db.execSQL("CREATE TABLE user_has_to_leave ( notification_id TEXT PRIMARY KEY NOT NULL, region_type INT NOT NULL);");
        db.execSQL("CREATE TABLE notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT, region_type INT NOT NULL);");
    }

    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Before version 24, tables no longer used are removed and the three notification tables
        // are rebuilt empty.
        if (oldVersion < 24) {
            db.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
            db.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");
            create(db);
        }
    }
}
