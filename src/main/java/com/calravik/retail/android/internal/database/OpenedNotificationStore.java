/*
 * Remembers which notification IDs have been opened and when, in the notifications_opened table,
 * and answers whether an ID is still inside its retention window. The constructor turns the
 * retention from seconds into milliseconds and registers a migration that recreates the table on
 * fresh databases or when upgrading from below version 6. hasBeenOpened first deletes every row
 * older than currentTime minus the TTL, then looks the ID up, so both the purge and the answer
 * depend on the caller's clock.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Recorder;

import java.util.Date;

/**
 * Stores opened notification IDs and their times
 */
public final class OpenedNotificationStore implements Recorder {
    public final DatabaseHelper databaseHelper;
    public final long ttlMillis;

    /**
     * Initializes the {@link OpenedNotificationStore}
     * @param databaseHelper A {@link DatabaseHelper} instance
     * @param ttlSeconds How long in seconds an entry is kept
     */
    public OpenedNotificationStore(final DatabaseHelper databaseHelper, final long ttlSeconds) {
        this.databaseHelper = databaseHelper;
        // For example, 86400 seconds becomes 86,400,000 ms.
        this.ttlMillis = ttlSeconds * 1000L;
        databaseHelper.addMigration(new SchemaMigration() {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (oldVersion < 6) {
                    db.execSQL("DROP TABLE IF EXISTS " + "notifications_opened" + ";");
                    db.execSQL("CREATE TABLE " + "notifications_opened" +
                            " (id VARCHAR (255) NOT NULL PRIMARY KEY, " +
                            "time INTEGER NOT NULL)");
                }
            }

            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + "notifications_opened" + ";");
                db.execSQL("CREATE TABLE " + "notifications_opened" +
                        " (id VARCHAR (255) NOT NULL PRIMARY KEY, " +
                        "time INTEGER NOT NULL)");
            }
        });
    }

    public boolean hasBeenOpened(final String notificationId, final Date currentTime) {
        SQLiteDatabase database = databaseHelper.getDatabase();

        Cursor cursor = null;
        try {
            // Delete expired rows
            long expiryDate = currentTime.getTime() - ttlMillis;
            // The purge runs on every lookup, so this read also writes to the database.
            database.delete(
                    "notifications_opened" /* table */,
                    "time < ?",
                    new String[] {"" + expiryDate});

            // Query for this notification ID.
            String[] columns = new String[] {"id"};
            String where = "id = ?";
            String[] args = new String[] {notificationId};
            cursor = database.query("notifications_opened", columns, where, args, null, null,
                    null);

            // id is the primary key, so the count is 0 or 1; 1 means the ID was opened within the
            // TTL.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
