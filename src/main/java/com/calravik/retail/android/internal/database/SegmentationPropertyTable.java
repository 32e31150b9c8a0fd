/*
 * Gives access to segmentation_property by compiling a seven-column INSERT once per instance,
 * against the given database.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SegmentationPropertyTable extends BaseStore {
    public static final String TAG = CampaignTable.class.getSimpleName();

    /** Name of the table's schema registration in PlotSdk. */
    public static final String SCHEMA_NAME = "SegmentationProperty";

    public SQLiteStatement insertStatement;

    @Override
    public String getTableName() {
        return "segmentation_property";
    }

    public SegmentationPropertyTable(final SQLiteDatabase db) {
        super(db);
        // Placeholders bind in listed order, campaignid at 1 through occurrences at 7; "key" is
        // quoted because KEY is an SQL keyword.
        this.insertStatement =  db.compileStatement("insert into " +
                "segmentation_property" +
                "(" +
                "campaignid, \"key\", value, property_type, operator, interval, occurrences" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?)");
    }
}
