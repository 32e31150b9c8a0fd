/*
 * Records events in the events table. The constructor registers the table's migration and keeps a
 * cap for each trimmed type. insertEvent writes one row and then trims location and error rows to
 * their caps through trimEvents. Other event types are never trimmed here.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.api.Filter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public final class EventStore implements Filter {
  public final DatabaseHelper dbHelper;
  public final int maxErrorEvents;
  public final int maxLocationEvents;

  public EventStore(DatabaseHelper dbHelper, int maxErrorEvents, int maxLocationEvents) {
    this.dbHelper = dbHelper;
    this.maxErrorEvents = maxErrorEvents;
    this.maxLocationEvents = maxLocationEvents;

    dbHelper.addMigration(
        new SchemaMigration() {
          @Override
          public void create(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS events;");

            db.execSQL(
                "CREATE TABLE events ("
                    + " id TEXT, "
                    + " type TEXT,"
                    + " date TEXT,"
                    + " extra TEXT"
                    + " )");

            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS events_type_idx ON events(type)");
          }

          // There are no upgrade steps, so an existing events table keeps its layout across
          // versions.
          @Override
          public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        });
  }

  public void insertEvent(Event event) {
    Map<String, String> eventExtra = event.getExtra();

    if ("debuglog_entry".equals(event.getType()) && event.getExtra().containsKey("contents")) {
      Map<String, String> extra = new HashMap<String, String>(eventExtra);
      extra.put("contents", "(" + ((String) event.getExtra().get("contents")).length() + " chars)");
    }

    event.getType();

    // Zero-padded fixed-width fields make text order match time order, which the ORDER BY date in
    // trimEvents depends on.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    SQLiteDatabase db = dbHelper.getDatabase();

    ContentValues cv = new ContentValues();
    cv.put("id", event.getId());
    cv.put("type", event.getType());
    cv.put("date", dateFormat.format(event.getTime()));

    // Empty extras are stored as NULL rather than as an empty JSON object.
    if (event.getExtra().isEmpty()) {
      cv.putNull("extra");
    } else {
      try {
        cv.put("extra", BaseStore.toJsonString(event.getExtra()));
      } catch (JSONException e) {
        throw new RuntimeException("Event marshalling error", e);
      }
    }

    // The unique index on id makes a second insert with the same id fail; insert reports that by
    // returning -1 instead of throwing.
    db.insert("events", null, cv);

    if ("location".equals(event.getType())) {
      trimEvents("location", maxLocationEvents, db);
    }

    if ("error".equals(event.getType())) {
      trimEvents("error", maxErrorEvents, db);
    }
  }

  // keeps only the newest maxEvents events of the given type
  public final void trimEvents(String type, int maxEvents, SQLiteDatabase db) {
    // The trailing type filter limits the delete to the given type; without it, every row of
    // another type would also be deleted, since none appears in the subquery. With maxEvents 3 and
    // five location rows, the two oldest are removed.
    final String delete =
        "id NOT IN"
            + "(SELECT id FROM events WHERE type = ? ORDER BY date DESC LIMIT ?)"
            + " AND type = ?";

    db.delete("events", delete, new String[] {type, Integer.toString(maxEvents), type});
  }
}
