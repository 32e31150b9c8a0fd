/*
 * Records which segmentation IDs applied at a given time, one row per ID, in a table whose schema
 * registerCreateTable queues on the helper.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class NotificationSegmentationHistoryTable {

    public final DatabaseHelper databaseHelper;

    public NotificationSegmentationHistoryTable(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public static void registerCreateTable(DatabaseHelper helper) {
        TableSchema migration = new TableSchema(
                "e0",
                "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS " + "notification_segmentation_history" + " ( " +
                        "segmentation_id TEXT NOT NULL, " +
                        "timestamp INTEGER NOT NULL, " +
                        "PRIMARY KEY(segmentation_id, timestamp))",
                24
        );
        // Like the other registrations, this must run before the helper first opens the database.
        helper.migrations.add(migration);
    }

    public void recordSegmentations(List<String> segmentationBlobServerIds, long timestampMilliseconds) {
        SQLiteDatabase db = databaseHelper.getDatabase();

        // Each ID is inserted separately with the same timestamp and no enclosing transaction from
        // this method. A repeated (segmentation_id, timestamp) pair violates the composite key,
        // and SQLiteDatabase.insert reports that by returning -1 rather than throwing, so the
        // duplicate is skipped.
        for (String segmentationId : segmentationBlobServerIds) {
            ContentValues cv = new ContentValues();
            cv.put("segmentation_id", segmentationId);
            cv.put("timestamp", timestampMilliseconds);
            db.insert("notification_segmentation_history", null, cv);
        }
    }
}
