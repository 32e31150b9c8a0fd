/*
 * Keeps a table of recent location fixes and judges from it whether the device is holding still.
 * The constructor registers a LocationHistoryTable migration with the shared DatabaseHelper, so
 * the "locationhistory" table is expected to exist before isStationary or loadLocations query it.
 * isStationary reads the newest sampleCount rows through loadLocations and compares every pair of
 * them, while maxEntries and sampleCount together decide isDisabled.
 */
package com.calravik.retail.android.internal.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import com.calravik.retail.android.internal.api.History;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.storage.LocationHistoryProvider;
import com.calravik.retail.android.internal.platform.Clock;

public final class LocationHistory implements LocationHistoryProvider, History {
    public final DatabaseHelper databaseHelper;
    public final Clock clock;
    public final int maxEntries;
    public final int sampleCount;

    public LocationHistory(DatabaseHelper databaseHelper, Clock clock, int maxEntries, int sampleCount) {
        PlotHelpers.requireNonNull(databaseHelper);
        PlotHelpers.requireNonNull(clock);
        this.databaseHelper = databaseHelper;
        this.clock = clock;
        this.maxEntries = maxEntries;
        this.sampleCount = sampleCount;

        // Registered at construction so that the helper's schema steps include this table.
        final SchemaMigration migration = new LocationHistoryTable(this);
        databaseHelper.addMigration(migration);
    }

    /**
     * A history that keeps or compares no fixes is disabled.
     */
    public boolean isDisabled() {
        return maxEntries <= 0 || sampleCount <= 0;
    }

    /**
     * Returns true when every pair of the latest locations lies within their combined accuracy.
     */
    public boolean isStationary() {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final long entriesCount = DatabaseUtils.queryNumEntries(db, "locationhistory");
        // Fewer stored rows than sampleCount means not stationary: with sampleCount 3 and only 2
        // rows, the method returns false without loading anything.
        if (entriesCount < sampleCount) {
            return false;
        } else {
            final List<Location> locations = loadLocations(sampleCount);
            final ListIterator<Location> outerIterator = locations.listIterator(locations.size());

            boolean isStationary = true;

            // The outer loop walks back from the newest fix, and the inner loop compares that fix
            // with each newer one, so each pair is checked once: sampleCount 3 gives pairs (1,0),
            // (2,0) and (2,1), counted from the newest. The isStationary condition stops both
            // loops at the first pair that is too far apart.
            for (int i = 0; i < sampleCount && outerIterator.hasPrevious() && isStationary; i++) {
                final Location current = outerIterator.previous();
                final ListIterator<Location> innerIterator = locations.listIterator(locations.size());

                for (int j = 0; j < i && innerIterator.hasPrevious() && isStationary; j++) {
                    final Location other = innerIterator.previous();
                    final double dist = PlotHelpers.haversineDistance(current.getLatitude(), current.getLongitude(),
                            other.getLatitude(), other.getLongitude());
                    // Two fixes count as together when their distance is at most the sum of their
                    // accuracy radii; accuracies 20 and 30 allow a distance of up to 50.
                    if (dist > current.getAccuracy() + other.getAccuracy()) {
                        isStationary = false;
                    }
                }
            }

            return isStationary;
        }
    }

    public final List<Location> loadLocations(int sampleCount) {
        final SQLiteDatabase db = this.databaseHelper.getDatabase();
        final List<Location> locations = new LinkedList<Location>();
        // Sorting by rowid descending with sampleCount as the limit picks the most recently
        // inserted rows.
        final Cursor c = db.query("locationhistory",
                new String[] {"timestamp", "latitude", "longitude", "accuracy"},
                null,
                null,
                null,
                null,
                "rowid DESC",
                sampleCount + ""
        );

        try {
            if(c.moveToFirst()) {
                while(!c.isAfterLast()) {
                    final Location location = new Location("SQLite");
                    location.setTime(c.getLong(0));
                    location.setLatitude(c.getDouble(1));
                    location.setLongitude(c.getDouble(2));
                    location.setAccuracy(c.getFloat(3));
                    locations.add(location);
                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }

        // The query yields the newest fix first, so reversing leaves the list oldest first, with
        // the latest fix last.
        Collections.reverse(locations);
        return locations;
    }


}
