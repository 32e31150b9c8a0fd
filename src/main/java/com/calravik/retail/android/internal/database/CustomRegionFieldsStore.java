package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Data access object for custom region fields. The fields are formatted in a flat key-value
 * structure.
 */
public final class CustomRegionFieldsStore extends BaseStore {
  public SQLiteStatement insertStatement;

  /**
   * Each insert takes the binds notificationid, key and value, in that order. "key" is quoted
   * because it is an SQL keyword.
   */
  public CustomRegionFieldsStore(SQLiteDatabase db) {
    super(db);
    insertStatement =
        db.compileStatement(
            "INSERT INTO custom_region_fields(notificationid, \"key\", value) " + "VALUES (?, ?, ?)");
  }

  @Override
  public String getTableName() {
    return "custom_region_fields";
  }
}
