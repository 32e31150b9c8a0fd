/*
 * Describes one table migration as a table name, its CREATE statement and a version threshold.
 * Both create and an upgrade from below that version drop the table and rerun the statement, so
 * its rows are lost.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class TableSchema implements SchemaMigration {
	public final String name;
	public final String table;
	public final String createSql;
	public final int version;

	public TableSchema(String name, String table, String createSql, int version) {
		this.name = name;
		this.table = table;
		this.createSql = createSql;
		this.version = version;
	}

	@Override
	public void create(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + table + ";");
		db.execSQL(createSql);
	}

	@Override
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < this.version) {
			create(db);
		}
	}
}
