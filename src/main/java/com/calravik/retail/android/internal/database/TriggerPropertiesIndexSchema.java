/*
 * Maintains an index on trigger_properties by notificationid. Any existing index is dropped first
 * so creation cannot fail on a duplicate name, and the index is rebuilt on upgrades from below
 * version 24.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class TriggerPropertiesIndexSchema implements SchemaMigration {
  @Override
  public void create(SQLiteDatabase db) {
    db.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
    db.execSQL(
        "CREATE INDEX trigger_properties_notification_idx"
            + " ON trigger_properties(notificationid)");
  }

  @Override
  public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 24) {
      create(db);
    }
  }
}
