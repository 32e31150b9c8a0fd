/*
 * Keeps the time of the last match for each cooldown group in the cooldown table. The constructor
 * registers the table's migration with the helper, findCooldown reads one group's timestamp as an
 * Option, and saveCooldown writes it. Both access methods fetch the database from the helper on
 * each call.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public class CooldownStore implements Sink {
  public final DatabaseHelper dbHelper;

  public CooldownStore(final DatabaseHelper dbHelper) {
    this.dbHelper = dbHelper;

    dbHelper.addMigration(
        new SchemaMigration() {
          @Override
          public void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS cooldown;");

            db.execSQL(
                "CREATE TABLE cooldown ( "
                    + "cooldown_group TEXT PRIMARY KEY, "
                    + "last_match_timestamp INTEGER);");
          }

          @Override
          public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from any version below 8 drops and recreates the table, so stored
            // timestamps are lost; newer versions keep their rows.
            if (oldVersion < 8) {
              db.execSQL("DROP TABLE IF EXISTS cooldown;");

              db.execSQL(
                  "CREATE TABLE cooldown ( "
                      + "cooldown_group TEXT PRIMARY KEY, "
                      + "last_match_timestamp INTEGER);");
            }
          }
        });
  }

  public Option<Long> findCooldown(String cooldownGroup) {
    final SQLiteDatabase db = dbHelper.getDatabase();

    Cursor cursor = null;

    try {
      cursor =
          db.query(
              "cooldown",
              new String[] {"last_match_timestamp"},
              "cooldown_group = ?",
              new String[] {cooldownGroup},
              null,
              null,
              null);

      // cooldown_group is the primary key, so at most one row matches; no row yields None rather
      // than a zero timestamp.
      if (cursor.moveToFirst()) {
        Long lastMatchTimestamp = cursor.getLong(0);

        return new Some<Long>(lastMatchTimestamp);
      } else {
        return None.getInstance();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public void saveCooldown(String cooldownGroup, long lastMatchTimestamp) {
    final SQLiteDatabase db = dbHelper.getDatabase();

    try {
      ContentValues cv = new ContentValues();
      cv.put("cooldown_group", cooldownGroup);
      cv.put("last_match_timestamp", lastMatchTimestamp);

      // replace inserts a row or overwrites the one with the same primary key, so saving a group
      // twice keeps only the latest timestamp.
      db.replace("cooldown", null, cv);
    } catch (Exception e) {
      // Any exception from the write ends here, so a failed save returns normally with no signal
      // to the caller.
      e.getMessage();
    }
  }
}
