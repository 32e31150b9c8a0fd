package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface defining a single schema migration
 */
public interface SchemaMigration {
    /**
     * Perform an upgrade migration from a previous database version.
     *
     * @param db             The database to upgrade
     * @param oldVersion     The old version of the database
     * @param newVersion     The new version of the database
     */
    void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);

    /**
     * Create the tables for this table schema in a fresh database.
     *
     * @param db The database instance to create the tables in
     */
    void create(final SQLiteDatabase db);
}
