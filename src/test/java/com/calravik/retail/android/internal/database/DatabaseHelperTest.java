/*
 * Tests DatabaseHelper's versioned opening of the "_plot" database, with one items table
 * registered through addMigration. helper(version, tableVersion) sets the database version and the
 * table's own version separately. Reopening under the same name shows that rows survive a database
 * version bump but are dropped when the table's version rises.
 */
package com.calravik.retail.android.internal.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static DatabaseHelper helper(int version, int tableVersion) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "_plot", version, false);
        helper.addMigration(new TableSchema("items", "items", "CREATE TABLE items (id TEXT PRIMARY KEY)", tableVersion));
        return helper;
    }

    private static int rows(SQLiteDatabase db) {
        // Moves to the single COUNT(*) row and returns its value.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM items", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void opensAndMigratesOnlyUpward() {
        // First open creates the items table and sets the database version to 28.
        SQLiteDatabase db = helper(28, 1).getDatabase();
        assertEquals(28, db.getVersion());
        ContentValues row = new ContentValues();
        row.put("id", "a");
        db.insert("items", null, row);
        db.close();

        // A newer schema version that this table does not change keeps its rows.
        db = helper(29, 1).getDatabase();
        assertEquals(29, db.getVersion());
        assertEquals(1, rows(db));
        db.close();

        // A table whose own version is newer than the stored one is recreated empty.
        db = helper(30, 30).getDatabase();
        assertEquals(0, rows(db));
        db.close();
    }
}
