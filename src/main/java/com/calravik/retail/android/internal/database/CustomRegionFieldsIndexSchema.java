/*
 * Maintains an index on custom_region_fields by notificationid. Any existing index is dropped
 * first so creation cannot fail on a duplicate name, and the index is rebuilt on upgrades from
 * below version 24.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class CustomRegionFieldsIndexSchema implements SchemaMigration {
  @Override
  public void create(SQLiteDatabase db) {
    db.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
    db.execSQL(
        "CREATE INDEX custom_region_fields_notification_idx"
            + " ON custom_region_fields(notificationid)");
  }

  @Override
  public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 24) {
      create(db);
    }
  }
}
