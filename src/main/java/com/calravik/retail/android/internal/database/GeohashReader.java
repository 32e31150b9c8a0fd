/*
 * Reads every row of the geohash table as NamedTimestamp pairs of value and version, using the
 * database supplied by the DatabaseHelper.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.NamedTimestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GeohashReader{

    public final DatabaseHelper helper;

    public GeohashReader(DatabaseHelper helper) {
        this.helper = helper;
    }

	public Collection<NamedTimestamp> getGeohashes() {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = db.query("geohash", new String[]{"value", "version"}, null, null, null, null, null);
        try {
            // An empty table returns the shared immutable empty list rather than a new ArrayList,
            // so callers must not add to the result.
            if (c.moveToFirst()) {
                List<NamedTimestamp> result = new ArrayList<>();
                do {
                    result.add(new NamedTimestamp(c.getString(0), c.getLong(1)));
                } while (c.moveToNext());
                return result;
            } else {
                return Collections.emptyList();
            }
        } finally {
            c.close();
        }
	}
}
