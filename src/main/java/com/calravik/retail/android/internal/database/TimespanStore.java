/*
 * Stores campaign time spans in the timespan table as rows of a campaign id with optional start
 * and end timestamps. It registers two migrations, the table and an index on campaignid.
 * Construction precompiles the insert, so the table must already exist.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

// Database access to campaign time spans.
public final class TimespanStore extends BaseStore {
  public SQLiteStatement insertStatement;

  public static void registerSchema(DatabaseHelper dbHelper) {
    // ON DELETE Cascade removes a campaign's spans only when SQLite foreign key enforcement is on
    // for the connection.
    TableSchema schema =
        new TableSchema(
            "g0",
            "timespan",
            "CREATE TABLE IF NOT EXISTS timespan ("
                + "campaignid integer(6) NOT NULL, "
                + "\"startTimestamp\" integer(12), "
                + "\"endTimestamp\" integer(12), "
                + "FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
            24);

    dbHelper.migrations.add(schema);

    SchemaMigration addIndex =
        new SchemaMigration() {
          @Override
          public void create(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
            db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
          }

          @Override
          public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Keep this threshold equal to the table schema's 24: recreating the table drops its
            // indexes, so the index must be rebuilt in the same upgrades.
            if (oldVersion < 24) {
              db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
              db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
            }
          }
        };

    dbHelper.migrations.add(addIndex);
  }

  public TimespanStore(SQLiteDatabase db) {
    super(db);
    insertStatement =
        db.compileStatement(
            "INSERT INTO timespan(campaignid, \"startTimestamp\", \"endTimestamp\") "
                + "VALUES (?, ?, ?)");
  }

  @Override
  public String getTableName() {
    return "timespan";
  }
}
