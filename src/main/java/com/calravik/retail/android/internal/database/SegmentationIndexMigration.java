/*
 * Maintains an index on segmentation_property.campaignid, rebuilt on fresh creation or when
 * upgrading from below version 24.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public final class SegmentationIndexMigration implements SchemaMigration {

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 24) {
            // CREATE INDEX fails on a missing table, so this migration must be registered after
            // the one that creates segmentation_property.
            db.execSQL("DROP INDEX IF EXISTS " + "segmentation_property" + "_campaign_idx");
            db.execSQL("CREATE INDEX " + "segmentation_property" + "_campaign_idx" + " ON " + "segmentation_property" + "(campaignid)");
        }
    }

    @Override
    public void create(SQLiteDatabase db) {
        // Dropping first keeps the CREATE INDEX, which has no IF NOT EXISTS, from failing on an
        // existing name.
        db.execSQL("DROP INDEX IF EXISTS " + "segmentation_property" + "_campaign_idx");
        db.execSQL("CREATE INDEX " + "segmentation_property" + "_campaign_idx" + " ON " + "segmentation_property" + "(campaignid)");
    }

}
