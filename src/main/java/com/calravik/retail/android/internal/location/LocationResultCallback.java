package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.internal.bootstrap.PlotHelpers.collectionToString;
import static com.calravik.retail.android.internal.bootstrap.PlotHelpers.requireNonNull;

import android.location.Location;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.dispatch.CancelScheduledTask;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Receives one location result, which may be None.
 */
public interface LocationResultCallback {
    /**
     * Called at most once per LocationWaiter, since finish clears the callback. None means no fix
     * passed the filter before finishing.
     */
    void onLocation(Option<LocationWithAccuracy> location);

    /**
     * Collects fixes until the accuracy threshold is met or the timeout runs out, then reports
     * once. finish drops the callback, so later calls do nothing.
     */
    final class LocationWaiter  {
        public final LocationFilter filter;
        public LocationResultCallback callback;
        public Runnable onDone;
        public final AppConfig databaseThread;
        public final DatabaseWork timeoutListener;
        /**
         * Guards the hand-off of callback and onDone in finish.
         */
        public final Object lock;
        /**
         * Best fix from batches. Only this one can end waiting early, and it wins over
         * bestLocation when reporting.
         */
        public Option<LocationWithAccuracy> bestLocationFromList;
        public Option<LocationWithAccuracy> bestLocation;

        /**
         *
         * @param filter Filter which is used to select based on accuracy, validity, etc.
         * @param databaseThread Database thread that runs the timeout
         * @param callback Callback that will be notified of the result.
         * @param onDone Runnable to run when finished (after calling callback).
         * @param locationWaitTimeoutMillis Max time to wait for a location.
         *
         */
        public LocationWaiter(LocationFilter filter, AppConfig databaseThread, LocationResultCallback callback, Runnable onDone, int locationWaitTimeoutMillis) {
            // The timeout ends waiting with the best fix seen so far, if any.
            this.timeoutListener = new DatabaseWork() {
                @Override
                public void execute() {
                    finish();
                }
            };
            this.lock = new Object();
            this.bestLocationFromList = None.getInstance();
            this.bestLocation = None.getInstance();
            this.filter = requireNonNull(filter);
            this.callback = requireNonNull(callback);
            this.onDone = requireNonNull(onDone);
            // databaseThread is cast to DatabaseThreadRunner here and in finish, so it must be
            // one. The timeout counts from construction, not from the first fix.
            this.databaseThread = databaseThread;
            ((DatabaseThreadRunner) this.databaseThread).enqueueDelayed(timeoutListener, locationWaitTimeoutMillis);
        }

        /**
         * Called at location update.
         */
        public void addLocation(Location location) {
            // Single fixes only improve the fallback; they never end waiting early.
            if (location == null) {
                return;
            }

            Collection<Location> collection = Collections.singletonList(location);
            Option<LocationWithAccuracy> bestLocation = selectBestLocation(collection, this.bestLocation);
            // orElse keeps the old fix when the new one did not beat its accuracy.
            this.bestLocation = bestLocation.orElse(this.bestLocation);
        }

        public void addLocations(List<Location> locations) {
            // After finish the callback is null, so late batches are dropped.
            if (callback == null) {
                return;
            }

            collectionToString(locations);

            // Smaller accuracy is better. With a threshold of 50, a best of 80 keeps waiting, and
            // a later 40 replaces it and finishes.
            Option<LocationWithAccuracy> bestLocation = selectBestLocation(locations, bestLocationFromList);
            bestLocationFromList = bestLocation.orElse(bestLocationFromList);

            if (!bestLocationFromList.isEmpty()) {
                // check accuracy threshold.
                if (bestLocationFromList.get().accuracy <= filter.accuracyThreshold) {
                    finish();
                }
            }
        }

        /**
         * Select best location from the new collection, requiring better accuracy than the previous best.
         *
         * @param locations Locations to select from.
         * @param previous Previous best location.
         */
        private Option<LocationWithAccuracy> selectBestLocation(Collection<Location> locations, Option<LocationWithAccuracy> previous) {
            // Select the good location - use accuracy from previous location.
            float oldAccuracy = previous.isEmpty() ? Float.MAX_VALUE : previous.get().accuracy;
            // Float.MAX_VALUE above lets any fix the filter accepts win when there is no previous
            // best.
            return filter.selectBestLocation(locations, oldAccuracy);
        }

        /**
         * Cancels the timeout, then reports, then runs onDone. Later calls, from the timeout or
         * another batch, return without reporting.
         */
        public void finish() {
            // A fast path only. The lock below decides which concurrent caller reports.
            if (callback == null) {
                return;
            }
            ((DatabaseThreadRunner) databaseThread).runOnHandler(new CancelScheduledTask((DatabaseThreadRunner) databaseThread, timeoutListener));

            LocationResultCallback cb;
            Runnable onDone;
            // The callback and onDone are taken and cleared under the lock, so only one caller
            // reports and cleans up.
            synchronized (lock) {
                cb = callback;
                if (cb != null) this.callback = null;
                onDone = this.onDone;
                this.onDone = null;
            }

            // call the callback
            if (cb != null) {
                // A fix from a list is preferred over one from single updates.
                cb.onLocation(bestLocationFromList.orElse(bestLocation));
            }

            // onDone runs after the callback and outside the lock.
            if (onDone != null) {
                onDone.run();
            }
        }
    }
}
