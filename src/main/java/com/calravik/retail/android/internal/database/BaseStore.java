/*
 * Shared base for stores bound to one table that has an id column. Subclasses supply the table
 * name. The base caches the highest id, deletes rows by id in bounded batches, and converts flat
 * string maps to and from JSON text. The database handle is fixed at construction and every query
 * here uses it.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Base class for data access objects that work on a single table with an id column. */
public abstract class BaseStore {
    public final SQLiteDatabase database;

    /**
     * Cached highest id; it stays 0 until loadLastId fills it.
     */
    public long lastId = 0;
    public boolean needsIdLoad = true;

    public abstract String getTableName();

    public BaseStore(SQLiteDatabase db) {
        this.database = db;
    }

    /**
     * Queries MAX(id) only on the first call, then clears needsIdLoad so later calls reuse lastId;
     * set needsIdLoad back to true to force a fresh read.
     */
    public void loadLastId() {
        if (needsIdLoad) {
            Cursor cursor = database.rawQuery("SELECT MAX(id) from " + getTableName(), null);

            try {
                if (cursor.moveToFirst()) {
                    lastId = cursor.getInt(0);
                } else {
                    lastId = 0;
                }
            } finally {
                cursor.close();
            }

            needsIdLoad = false;
        }
    }

    public void deleteByIds(String... ids) {
        if (ids.length == 0)
            return;

        // delete in batches of at most 50 ids
        if (ids.length > 50) {
            // For 120 ids this first recurses on ids 50 to 119, which splits again into 100 to 119
            // and 50 to 99, and then deletes ids 0 to 49, so no single statement binds more than
            // 50 values.
            deleteByIds(Arrays.copyOfRange(ids, 50, ids.length));
            deleteByIds(Arrays.copyOfRange(ids, 0, 50));
            return;
        }

        String table = getTableName();
        // Longer arrays were split above, so ids.length is at most 50 here and the count equals
        // the number of bound ids.
        String placeholders = PlotHelpers.buildPlaceholders(Math.min(ids.length, 50));

        database.execSQL(
                "DELETE FROM " + table + " WHERE id IN (" + placeholders + ")",
                ids);
    }

    public static String toJsonString(Map<String, String> properties) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json.toString();
    }

    public static Map<String, String> parseJsonMap(String jsonMap) throws JSONException {
        final HashMap<String, String> map = new HashMap<String, String>();
        final JSONObject jsonObject = new JSONObject(jsonMap);
        final Iterator<?> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            // getString coerces non-string values such as numbers to text.
            final String value = jsonObject.getString(key);

            map.put(key, value);
        }

        return map;
    }
}
