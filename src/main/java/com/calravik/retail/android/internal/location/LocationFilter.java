/*
 * Picks the most accurate usable location from a collection. Null entries are skipped, as are
 * entries too far from the clock time (unless age is ignored) and entries less accurate than the
 * given bound. The survivor with the smallest accuracy radius is returned as a
 * LocationWithAccuracy, and empty input or no survivor gives None.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;

public final class LocationFilter {
    public final Clock clock;
    public final boolean ignoreAge;
    public final int accuracyThreshold;
    public final int maxAgeMillis;

    public LocationFilter(Clock clock, boolean ignoreAge, int accuracyThreshold, int maxAgeMillis) {
        this.clock = clock;
        this.ignoreAge = ignoreAge;
        this.accuracyThreshold = accuracyThreshold;
        this.maxAgeMillis = maxAgeMillis;
    }

    public final Option<LocationWithAccuracy> selectBestLocation(Collection<Location> locations, float bestAccuracy) {
        if (locations.isEmpty()) {
            return None.getInstance();
        }

        Location bestLocation = null;
        long now = clock.getUtcCalendar().getTimeInMillis();

        // For each location, check if it is valid and, if so, better than the current ones.
        for (Location location : locations) {
            if (location == null) continue;

            // Check if location is too old.
            boolean outdated = !ignoreAge && Math.abs(location.getTime() - now) > maxAgeMillis;
            if (outdated) {
                long ageInSeconds = Math.abs(location.getTime() - now) / 1000;
                continue;
            }
            // A fix whose accuracy exactly equals bestAccuracy still passes.
            if (location != null && location.getAccuracy() > bestAccuracy) {
                continue;
            }

            // Keep the most accurate location.
            if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
                bestLocation = location;
            }
        }

        if (bestLocation == null) {
            return None.getInstance();
        } else {
            return new Some<>(new LocationWithAccuracy(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy()));
        }
    }
}
