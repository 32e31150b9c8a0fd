/*
 * Describes the campaign table. registerCreateTable queues a TableSchema holding its CREATE
 * statement on a DatabaseHelper's migration list. Each instance, built over an open
 * SQLiteDatabase, compiles a twelve-column INSERT once, and callers bind and run it repeatedly.
 * The INSERT column order matches the CREATE statement, so the two must change together. The
 * timespan store and segmentation property table are only held as references here.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CampaignTable extends BaseStore {
    /**
     * Placeholders are 1-based in the listed order: id binds at 1, server_id at 2, and so on
     * through ignore_app_cooldown at 12.
     */
    public final SQLiteStatement insertStatement;
    public final TimespanStore timespanStore;
    public final SegmentationPropertyTable segmentationPropertyTable;

    @Override
    public String getTableName() {
        return "campaign";
    }

    /**
     * getTableName is called while the object is still being built, which works because it returns
     * a constant.
     */
    public CampaignTable(final SQLiteDatabase db, final SegmentationPropertyTable segmentationPropertyTable, final TimespanStore timespanStore) {
        super(db);
        this.insertStatement =  db.compileStatement("INSERT INTO " + getTableName() + "(id, " +
                " server_id, " +
                " message, " +
                " handler_type, " +
                " data, " +
                " trigger_on_exit, " +
                " dwelling_minutes, " +
                " experiment_id, " +
                " experiment_message_id, " +
                " campaign_start_timestamp, " +
                " campaign_end_timestamp, " +
                " ignore_app_cooldown)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

        this.timespanStore = timespanStore;
        this.segmentationPropertyTable = segmentationPropertyTable;
    }

    /**
     * Must run before the helper first opens the database, because getDatabase runs migrations
     * only while the stored version is below the target.
     */
    public static void registerCreateTable(final DatabaseHelper helper) {
        final TableSchema migration = new TableSchema(
                "d",
                "campaign",
                "CREATE TABLE IF NOT EXISTS " + "campaign" +
                        " (id INTEGER NOT NULL PRIMARY KEY, " +
                        "server_id varchar(32) NOT NULL , " +
                        "message varchar(255), " +
                        "handler_type integer(1), " +
                        "data varchar(255), " +
                        "trigger_on_exit boolean, " +
                        "dwelling_minutes integer(5), " +
                        "experiment_id varchar(32), " +
                        "experiment_message_id integer(1), " +
                        "campaign_start_timestamp timestamp, " +
                        "campaign_end_timestamp timestamp, " +
                        "ignore_app_cooldown integer(1));",
                24);
        helper.migrations.add(migration);
    }

}
