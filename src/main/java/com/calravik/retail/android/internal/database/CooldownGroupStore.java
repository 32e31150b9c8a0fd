/*
 * Holds cooldown group rows keyed by a text id with an integer value. It registers a table schema
 * that is recreated on upgrades from below version 24, and precompiles an insert for callers to
 * bind.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CooldownGroupStore extends BaseStore {
  public final SQLiteStatement insertStatement;

  public static void registerSchema(DatabaseHelper dbHelper) {
    TableSchema schema =
        new TableSchema(
            "h",
            "cooldown_group",
            "CREATE TABLE IF NOT EXISTS cooldown_group ("
                + "id varchar(32) NOT NULL, "
                + "value integer(10) NOT NULL, "
                + "PRIMARY KEY (id))",
            24);

    dbHelper.migrations.add(schema);
  }

  /**
   * The cooldown_group table must exist here, because compiling the insert fails on a missing
   * table.
   */
  public CooldownGroupStore(SQLiteDatabase db) {
    super(db);
    this.insertStatement =
        db.compileStatement("INSERT INTO cooldown_group(id, value) VALUES (?, ?)");
  }

  @Override
  public String getTableName() {
    return "cooldown_group";
  }
}
