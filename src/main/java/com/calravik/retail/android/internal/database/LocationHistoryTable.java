/*
 * Schema migration for the locationhistory table: create drops and recreates it, and an upgrade
 * from any version below 2 does the same, discarding stored rows. The constructor argument is not
 * kept.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

public class LocationHistoryTable implements SchemaMigration {

    public LocationHistoryTable(LocationHistory locationHistory) {
    }

    @Override
    public void create(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS locationhistory;");
        String createLocationhistory = "CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);";
        db.execSQL(createLocationhistory);
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            this.create(db);
        }
    }
}
