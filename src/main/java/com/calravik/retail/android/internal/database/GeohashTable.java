/*
 * Registers the geohash table schema at version 24 and inserts GeohashGroup records through a
 * prepared statement, assigning each row's id itself rather than leaving it to SQLite.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.sync.GeohashGroup;

public final class GeohashTable extends BaseStore {

	public SQLiteStatement insertStatement;

	public static void createTable(DatabaseHelper dbHelper) {
		String createScript = ""
		  + "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n";

        TableSchema schema = new TableSchema("q",
                "geohash",
                createScript,
                24);

        dbHelper.migrations.add(schema);
	}

	public GeohashTable(SQLiteDatabase db) {
		super(db);
		// SQLite table names are case-insensitive, so Geohash here resolves to the geohash table.
		insertStatement = db.compileStatement("INSERT INTO Geohash(id, version, value) VALUES (?, ?, ?)");
	}

    public long insert(GeohashGroup geohashGroup) {
        // After loadLastId, the id is lastId pre-incremented, so a lastId of 41 gives id 42.
        loadLastId();
        final long id = ++lastId;
        insertStatement.bindLong(1, id);
        // version field, 0 when it is absent
        int versionOffset = geohashGroup.fieldOffset(6);
        // A nonzero offset is relative to the group's position, so the long is read at position
        // plus offset in its buffer.
        insertStatement.bindLong(2, versionOffset != 0 ? geohashGroup.buffer.getLong(versionOffset + geohashGroup.position) : 0L);
        insertStatement.bindString(3, geohashGroup.getGeohash());
        insertStatement.execute();
        return id;
    }

    @Override
	public String getTableName() {
		return "geohash";
	}
}
