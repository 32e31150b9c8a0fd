package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/** Data access object for trigger properties. The properties are formatted in a flat key-value
 * structure.
 */
public class TriggerPropertiesStore extends BaseStore {
	public SQLiteStatement insertStatement;

	/**
	 * Each insert takes the binds notificationid, key and value, in that order. "key" is quoted
	 * because it is an SQL keyword.
	 */
	public TriggerPropertiesStore(SQLiteDatabase db) {
		super(db);
		insertStatement = db.compileStatement(
				"INSERT INTO trigger_properties(notificationid, \"key\", value) " +
				"VALUES (?, ?, ?)");
	}

	@Override
	public String getTableName() {
		return "trigger_properties";
	}
}
