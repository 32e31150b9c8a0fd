/*
 * Caches sent notifications and geotriggers in two tables of matching layout keyed by match_id.
 * The constructor registers a migration that builds both tables or carries old rows forward. The
 * methods update, clear, trim or look up rows through the helper's database. The row readers turn
 * cursor rows into SentNotification and SentGeotrigger values and decode the trigger_properties
 * and match_payload text with parseJsonMap, which reads back what toJsonString writes.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.api.Cache;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SentStore implements Cache {
  /** Shared lock object; PlotSdk reads it before building the store. */
  public static final Object LOCK = new Object();

  /**
   * Projection for findNotification, naming all sixteen columns of notification_sent so
   * NotificationReader can read each one.
   */
  public static final String[] notificationColumns = {
    "campaign_id",
    "region_id",
    "match_id",
    "message",
    "data",
    "geofence_latitude",
    "geofence_longitude",
    "match_range",
    "handler_type",
    "region_type",
    "trigger",
    "dwelling_minutes",
    "trigger_properties",
    "date_sent",
    "date_opened",
    "match_payload",
  };
  /**
   * Same column set for geotrigger_sent, with name in place of message and no handler_type;
   * fifteen columns.
   */
  public static final String[] geotriggerColumns = {
    "campaign_id",
    "region_id",
    "match_id",
    "name",
    "data",
    "geofence_latitude",
    "geofence_longitude",
    "match_range",
    "region_type",
    "trigger",
    "dwelling_minutes",
    "trigger_properties",
    "date_sent",
    "date_opened",
    "match_payload",
  };
  /**
   * notificationColumns without trigger_properties and match_payload; the below-26 upgrade copies
   * only these columns from the old table.
   */
  public static final String[] notificationColumnsLegacy = {
    "campaign_id",
    "region_id",
    "match_id",
    "message",
    "data",
    "geofence_latitude",
    "geofence_longitude",
    "match_range",
    "handler_type",
    "region_type",
    "trigger",
    "dwelling_minutes",
    "date_sent",
    "date_opened",
  };

  /**
   * Geotrigger counterpart of notificationColumnsLegacy, used the same way when geotrigger_sent is
   * rebuilt.
   */
  public static final String[] geotriggerColumnsLegacy = {
    "campaign_id",
    "region_id",
    "match_id",
    "name",
    "data",
    "geofence_latitude",
    "geofence_longitude",
    "match_range",
    "region_type",
    "trigger",
    "dwelling_minutes",
    "date_sent",
    "date_opened",
  };

  public final DatabaseHelper dbHelper;

  public SentStore(DatabaseHelper dbHelper) {
    this.dbHelper = dbHelper;

    dbHelper.addMigration(
        new SchemaMigration() {
          @Override
          public void create(SQLiteDatabase db) {
            // Dropping both tables first lets create run on a database that already has them, and
            // discards their rows.
            db.execSQL("DROP TABLE IF EXISTS notification_sent;");
            db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");

            db.execSQL(
                "CREATE TABLE notification_sent("
                    + "match_id TEXT PRIMARY KEY, "
                    + "campaign_id TEXT NOT NULL, "
                    + "region_id TEXT, "
                    + "message TEXT NOT NULL, "
                    + "data TEXT NOT NULL, "
                    + "geofence_latitude DOUBLE, "
                    + "geofence_longitude DOUBLE, "
                    + "match_range INTEGER, "
                    + "handler_type TEXT NOT NULL, "
                    + "region_type TEXT NOT NULL, "
                    + "trigger TEXT NOT NULL, "
                    + "dwelling_minutes INT NOT NULL, "
                    + "trigger_properties TEXT, "
                    + "date_sent INTEGER NOT NULL, "
                    + "date_opened INTEGER, "
                    + "match_payload TEXT)");
            db.execSQL(
                "CREATE TABLE geotrigger_sent("
                    + "match_id TEXT PRIMARY KEY, "
                    + "campaign_id TEXT NOT NULL, "
                    + "region_id TEXT, "
                    + "name TEXT NOT NULL, "
                    + "data TEXT NOT NULL, "
                    + "geofence_latitude DOUBLE, "
                    + "geofence_longitude DOUBLE, "
                    + "match_range INTEGER, "
                    + "region_type TEXT NOT NULL, "
                    + "trigger TEXT NOT NULL, "
                    + "dwelling_minutes INT NOT NULL, "
                    + "trigger_properties TEXT, "
                    + "date_sent INTEGER NOT NULL, "
                    + "date_opened INTEGER NULL, "
                    + "match_payload TEXT )");
          }

          @Override
          public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From below 17, both tables are rebuilt empty in the current layout. Such a database
            // then also passes the below-26 step, which copies the now empty tables into the same
            // layout again.
            if (oldVersion < 17) {
              db.execSQL("DROP TABLE IF EXISTS notification_sent;");
              db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");

              db.execSQL(
                  "CREATE TABLE notification_sent("
                      + "match_id TEXT PRIMARY KEY, "
                      + "campaign_id TEXT NOT NULL, "
                      + "region_id TEXT, "
                      + "message TEXT NOT NULL, "
                      + "data TEXT NOT NULL, "
                      + "geofence_latitude DOUBLE, "
                      + "geofence_longitude DOUBLE, "
                      + "match_range INTEGER, "
                      + "handler_type TEXT NOT NULL, "
                      + "region_type TEXT NOT NULL, "
                      + "trigger TEXT NOT NULL, "
                      + "dwelling_minutes INT NOT NULL, "
                      + "trigger_properties TEXT, "
                      + "date_sent INTEGER NOT NULL, "
                      + "date_opened INTEGER, "
                      + "match_payload TEXT)");
              db.execSQL(
                  "CREATE TABLE geotrigger_sent("
                      + "match_id TEXT PRIMARY KEY, "
                      + "campaign_id TEXT NOT NULL, "
                      + "region_id TEXT, "
                      + "name TEXT NOT NULL, "
                      + "data TEXT NOT NULL, "
                      + "geofence_latitude DOUBLE, "
                      + "geofence_longitude DOUBLE, "
                      + "match_range INTEGER, "
                      + "region_type TEXT NOT NULL, "
                      + "trigger TEXT NOT NULL, "
                      + "dwelling_minutes INT NOT NULL, "
                      + "trigger_properties TEXT, "
                      + "date_sent INTEGER NOT NULL, "
                      + "date_opened INTEGER NULL, "
                      + "match_payload TEXT )");
            }

            // Rebuilds each table in the current layout while keeping its rows: create a _tmp
            // table, copy the legacy columns across, drop the old table, then rename. The rename
            // must follow the drop, because the name stays taken until then.
            if (oldVersion < 26) {
              db.execSQL(
                  "CREATE TABLE geotrigger_sent_tmp("
                      + "match_id TEXT PRIMARY KEY, "
                      + "campaign_id TEXT NOT NULL, "
                      + "region_id TEXT, "
                      + "name TEXT NOT NULL, "
                      + "data TEXT NOT NULL, "
                      + "geofence_latitude DOUBLE, "
                      + "geofence_longitude DOUBLE, "
                      + "match_range INTEGER, "
                      + "region_type TEXT NOT NULL, "
                      + "trigger TEXT NOT NULL, "
                      + "dwelling_minutes INT NOT NULL, "
                      + "trigger_properties TEXT, "
                      + "date_sent INTEGER NOT NULL, "
                      + "date_opened INTEGER NULL,"
                      + "match_payload TEXT )");
              // Naming only the legacy columns lets the SELECT run on a table that lacks
              // trigger_properties and match_payload; in the copied rows those two columns are
              // NULL.
              final String geotriggerColumnsString = TextUtils.join(", ", geotriggerColumnsLegacy);
              db.execSQL(
                  "INSERT INTO geotrigger_sent_tmp( "
                      + geotriggerColumnsString
                      + " ) "
                      + "SELECT "
                      + geotriggerColumnsString
                      + " FROM geotrigger_sent");
              db.execSQL("DROP TABLE IF EXISTS geotrigger_sent");
              db.execSQL("ALTER TABLE geotrigger_sent_tmp RENAME TO geotrigger_sent");

              db.execSQL(
                  "CREATE TABLE notification_sent_tmp("
                      + "match_id TEXT PRIMARY KEY, "
                      + "campaign_id TEXT NOT NULL, "
                      + "region_id TEXT, "
                      + "message TEXT NOT NULL, "
                      + "data TEXT NOT NULL, "
                      + "geofence_latitude DOUBLE, "
                      + "geofence_longitude DOUBLE, "
                      + "match_range INTEGER, "
                      + "handler_type TEXT NOT NULL, "
                      + "region_type TEXT NOT NULL, "
                      + "trigger TEXT NOT NULL, "
                      + "dwelling_minutes INT NOT NULL, "
                      + "trigger_properties TEXT, "
                      + "date_sent INTEGER NOT NULL, "
                      + "date_opened INTEGER,"
                      + "match_payload TEXT)");
              // Same copy for notifications, whose legacy list also carries message and
              // handler_type.
              final String notificationColumnsString = TextUtils.join(", ", notificationColumnsLegacy);

              db.execSQL(
                  "INSERT INTO notification_sent_tmp( "
                      + notificationColumnsString
                      + ") "
                      + "SELECT "
                      + notificationColumnsString
                      + " FROM notification_sent");
              db.execSQL("DROP TABLE IF EXISTS notification_sent");
              db.execSQL("ALTER TABLE notification_sent_tmp RENAME TO notification_sent");
            }
          }
        });
  }

  /**
   * Sets date_opened on the row with this match_id. The table must have match_id and date_opened
   * columns, as both sent tables do; if no row matches, nothing changes. Exceptions are caught and
   * dropped, so the caller cannot tell a failed update from a success.
   */
  public final void updateDateOpened(String table, String matchId, long dateOpened) {
    final SQLiteDatabase db = dbHelper.getDatabase();

    try {
      ContentValues cv = new ContentValues();
      cv.put("date_opened", dateOpened);
      // match_id is bound as an argument, so ids need no quoting.
      db.update(table, cv, "match_id = ?", new String[]{matchId});
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Deletes every row but keeps the table. The name is concatenated into the SQL, so only a known
   * table name may be passed; a bad name raises an exception that is caught and dropped.
   */
  public final void clearTable(String table) {
    final SQLiteDatabase db = dbHelper.getDatabase();

    try {
      db.execSQL("DELETE FROM " + table);
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Looks up one sent notification by match_id. The query reads the sixteen columns, CursorWrapper
   * maps each row through NotificationReader, and the first result is wrapped in Some. match_id is
   * the primary key, so at most one row can come back; with none, None is returned.
   */
  public Option<SentNotification> findNotification(String matchId) {
    final SQLiteDatabase db = this.dbHelper.getDatabase();

    Cursor cursor = db.query("notification_sent", notificationColumns, "match_id = ?", new String[]{matchId}, null, null, null);
    try {
      // mapRows hands back a raw ArrayList, hence the cast to SentNotification below.
      ArrayList notifications = new CursorWrapper(notificationColumns, cursor).mapRows(new NotificationReader());

      if (notifications.isEmpty()) {
        return None.getInstance();
      } else {
        return new Some<SentNotification>((SentNotification) notifications.get(0));
      }
    } finally {
      // Closing in finally releases the cursor whether mapping succeeds or throws.
      cursor.close();
    }
  }

  // keeps only the 100 most recently sent rows
  public final void trimTable(SQLiteDatabase db, String tableName) {
    // With 130 rows, the subquery keeps the 100 with the largest date_sent and the other 30 are
    // deleted; with 100 or fewer, nothing is removed. tableName is concatenated into the SQL
    // twice, so it must be a known table with match_id and date_sent columns.
    final String delete = "match_id NOT IN (SELECT match_id FROM " + tableName +" ORDER BY date_sent DESC LIMIT 100)";
    db.delete(tableName, delete, null);
  }

  /**
   * Unlike BaseStore.parseJsonMap this never throws: null, empty or malformed text all yield
   * Collections.emptyMap, which is immutable, so callers must copy the result before adding
   * entries.
   */
  public static Map parseJsonMap(String jsonMap){
    if (jsonMap == null || jsonMap.isEmpty()) {
      return Collections.emptyMap();
    }

    try {
      final HashMap<String, String> map = new HashMap<String, String>();
      final JSONObject jsonObject = new JSONObject(jsonMap);
      final Iterator<String> iterator = jsonObject.keys();
      while (iterator.hasNext()) {
        final String key = iterator.next();
        // getString coerces non-string JSON values, such as numbers, to text.
        final String value = jsonObject.getString(key);

        map.put(key, value);
      }

      return map;
    } catch (JSONException e) {
      return Collections.emptyMap();
    }
  }

  /**
   * An empty map becomes the empty string rather than {}, which parseJsonMap reads back as an
   * empty map; a map of a to 1 becomes {"a":"1"} and parses back to the same entry.
   */
  public static String toJsonString(Map<String, String> payload) {
    if (payload.isEmpty()) {
      return "";
    } else {
      return new JSONObject(payload).toString();
    }
  }

  /**
   * Maps one notification_sent row to a SentNotification, reading each column by name through the
   * wrapper, so the projection must include every column read here.
   */
  public static class NotificationReader implements CursorWrapper.RowMapper {
    @Override
    public Object mapRow(CursorWrapper cursor) {
      final String campaignId = cursor.cursor.getString(cursor.columnIndex("campaign_id"));
      final String regionId = cursor.cursor.getString(cursor.columnIndex("region_id"));
      final String matchId = cursor.cursor.getString(cursor.columnIndex("match_id"));
      final String message = cursor.cursor.getString(cursor.columnIndex("message"));
      final String data = cursor.cursor.getString(cursor.columnIndex("data"));
      // NaN is passed as the fallback for the geofence coordinates, which the table allows to be
      // NULL.
      final double geofenceLatitude = cursor.getDouble("geofence_latitude", Double.NaN);
      final double geofenceLongitude = cursor.getDouble("geofence_longitude", Double.NaN);
      final int matchRange = cursor.cursor.getInt(cursor.columnIndex("match_range"));
      final String handlerType = cursor.cursor.getString(cursor.columnIndex("handler_type"));
      final String regionType = cursor.cursor.getString(cursor.columnIndex("region_type"));
      final String trigger = cursor.cursor.getString(cursor.columnIndex("trigger"));
      final int dwellingMinutes = cursor.cursor.getInt(cursor.columnIndex("dwelling_minutes"));
      // parseJsonMap turns a NULL or empty column into an empty map instead of failing.
      final Map triggerProperties = parseJsonMap(cursor.cursor.getString(cursor.columnIndex("trigger_properties")));
      final long dateSent = cursor.cursor.getLong(cursor.columnIndex("date_sent"));
      // A NULL date_opened is returned as -1 rather than 0.
      final long dateOpened = cursor.cursor.isNull(cursor.columnIndex("date_opened")) ? -1 : cursor.cursor.getLong(cursor.columnIndex("date_opened"));
      final Map matchPayload = parseJsonMap(cursor.cursor.getString(cursor.columnIndex("match_payload")));

      return new SentNotification(campaignId, regionId, matchId, message, data, geofenceLatitude, geofenceLongitude, matchRange, handlerType, regionType, trigger, dwellingMinutes, triggerProperties, dateSent, dateOpened, matchPayload);
    }
  }

  /**
   * Geotrigger counterpart of NotificationReader: it reads name instead of message and has no
   * handler_type. The SentGeotrigger constructor takes triggerProperties before dwellingMinutes,
   * the reverse of SentNotification.
   */
  public static class GeotriggerReader implements CursorWrapper.RowMapper {
    @Override
    public Object mapRow(CursorWrapper cursor) {
      final String campaignId = cursor.cursor.getString(cursor.columnIndex("campaign_id"));
      final String regionId = cursor.cursor.getString(cursor.columnIndex("region_id"));
      final String matchId = cursor.cursor.getString(cursor.columnIndex("match_id"));
      final String name = cursor.cursor.getString(cursor.columnIndex("name"));
      final String data = cursor.cursor.getString(cursor.columnIndex("data"));
      final double geofenceLatitude = cursor.getDouble("geofence_latitude", Double.NaN);
      final double geofenceLongitude = cursor.getDouble("geofence_longitude", Double.NaN);
      final int matchRange = cursor.cursor.getInt(cursor.columnIndex("match_range"));
      final String regionType = cursor.cursor.getString(cursor.columnIndex("region_type"));
      final String trigger = cursor.cursor.getString(cursor.columnIndex("trigger"));
      final Map triggerProperties = parseJsonMap(cursor.cursor.getString(cursor.columnIndex("trigger_properties")));
      final int dwellingMinutes = cursor.cursor.getInt(cursor.columnIndex("dwelling_minutes"));
      final long dateSent = cursor.cursor.getLong(cursor.columnIndex("date_sent"));
      final long dateOpened = cursor.cursor.isNull(cursor.columnIndex("date_opened")) ? -1 : cursor.cursor.getLong(cursor.columnIndex("date_opened"));
      final Map matchPayload = parseJsonMap(cursor.cursor.getString(cursor.columnIndex("match_payload")));

      return new SentGeotrigger(campaignId, regionId, matchId, name, data, geofenceLatitude, geofenceLongitude, matchRange, regionType, trigger, triggerProperties, dwellingMinutes, dateSent, dateOpened, matchPayload);
    }
  }
}
