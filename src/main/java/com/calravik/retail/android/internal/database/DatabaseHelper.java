/*
 * Lazily opens one named SQLite database and holds the schema migrations that table classes
 * register on it. getDatabase opens or creates the file under a lock and runs migrate when the
 * stored user version is below the target. It then turns on foreign keys for that connection, so
 * migrations must be registered before the first open. migrate calls create on every migration for
 * a new file at version 0, or upgrade on every migration otherwise, in registration order, then
 * stamps the target version.
 */
package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DatabaseHelper {
    public final String name;
    public final Context context;
    public final List<SchemaMigration> migrations;
    public int version;

    public final Lock lock = new ReentrantLock();
    public final boolean checkThreads;

    public SQLiteDatabase database;

    public DatabaseHelper(final Context context, final String name, final int version, boolean checkThreads) {
        this.version = version;
        this.name = name;
        this.context = context;
        this.migrations = new ArrayList<>();
        this.checkThreads = checkThreads;
    }

    public SQLiteDatabase getDatabase() {
        if (checkThreads) {
            // With checkThreads on, only a thread named "plot" that is not the main thread may
            // obtain the database.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                throw new IllegalStateException("Cannot use DB from main thread");
            }

            if (!Thread.currentThread().getName().equals("plot")) {
                throw new IllegalStateException("Cannot use DB from a different thread");
            }
        }

        // Lock guards opening the database.
        lock.lock();
        try {
            // Later calls reuse the open connection, so migrations registered after the first open
            // never run on it.
            if (database != null && database.isOpen()) {
                return database;
            }

            database = context.openOrCreateDatabase(name, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // A new file reports version 0 and goes through create; files at or above the target
            // skip migration entirely.
            if (database.getVersion() < version) {
                migrate(database, database.getVersion());
            }
            database.execSQL("PRAGMA foreign_keys = ON;");
            return database;
        } finally {
            lock.unlock();
        }
    }

    public void commitTransaction() {
        // Does nothing when no transaction is open; beginning the transaction is left to callers.
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public final void migrate(final SQLiteDatabase db, final int oldVersion) {
        if(oldVersion < 1) {
            for (SchemaMigration migration : migrations) {
                migration.create(db);
            }
        } else {
            int newVersion = version;
            for (SchemaMigration migration : migrations) {
                migration.upgrade(db, oldVersion, newVersion);
            }
        }

        // Reached only after every migration returns, so if one throws, the stored version stays
        // at its old value.
        db.setVersion(version);
    }

    public void addMigration(SchemaMigration migration) {
        this.migrations.add(migration);
    }
}
