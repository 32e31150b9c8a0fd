/*
 * Keeps contextual pages in a SQLite table and reads back the newest one. The constructor
 * registers a migration on the shared DatabaseHelper that drops and recreates the table, either on
 * fresh creation or when upgrading from a version below 29, so existing rows are discarded rather
 * than converted. getLatestContextualPage takes the row with the largest timestamp and turns its
 * match_payload column into a map through BaseStore.parseJsonMap. It wraps the page in Some, or
 * returns None when the table is empty.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Observer;
import com.calravik.retail.android.internal.model.ContextualPage;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import org.json.JSONException;

public final class ContextualPageTable implements Observer {

    public final DatabaseHelper databaseHelper;

    /**
     * Each call appends another migration to the helper's list; the constructor already makes one
     * call.
     */
    public static void registerMigration(final DatabaseHelper databaseHelper) {
        final SchemaMigration migration = new SchemaMigration() {

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Databases upgrading from version 29 or later keep this table and its rows
                // untouched.
                if (oldVersion < 29) {
                    db.execSQL("DROP TABLE IF EXISTS " + "contextual_page" + ";");
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + "contextual_page" + " (" +
                            "data TEXT NOT NULL, " +
                            "region_type TEXT NOT NULL, " +
                            "timestamp INTEGER, " +
                            "notification_id TEXT, " +
                            "match_payload TEXT)");
                }
            }

            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS " + "contextual_page" + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "contextual_page" + " (" +
                        "data TEXT NOT NULL, " +
                        "region_type TEXT NOT NULL, " +
                        "timestamp INTEGER, " +
                        "notification_id TEXT, " +
                        "match_payload TEXT)");
            }
        };

        databaseHelper.migrations.add(migration);
    }

    public ContextualPageTable(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        // Must happen before the helper first opens the database, or the table is not created
        // until a later version bump.
        registerMigration(databaseHelper);
    }

    public Option<ContextualPage> getLatestContextualPage() {

        try (Cursor cursor = databaseHelper.getDatabase().rawQuery("SELECT data, region_type, timestamp, notification_id, match_payload " +
                "FROM " + "contextual_page" + " order by timestamp desc  LIMIT 1", null)) {
            // LIMIT 1 leaves at most one row, so a false moveToFirst means the table is empty.
            // Under DESC, SQLite sorts NULL timestamps last, so a NULL-timestamp row is returned
            // only if every row has one.
            if (cursor.moveToFirst()) {
                // Column indices 0 to 4 follow the SELECT list order, so reordering that list
                // means reordering these reads.
                return new Some<>(new ContextualPage(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        BaseStore.parseJsonMap(cursor.getString(4))));
            } else {
                return None.getInstance();
            }
        } catch (JSONException e) {
            // A malformed match_payload surfaces as an unchecked exception rather than None;
            // try-with-resources still closes the cursor first.
            throw new RuntimeException("Marshalling error", e);
        }
    }



}
