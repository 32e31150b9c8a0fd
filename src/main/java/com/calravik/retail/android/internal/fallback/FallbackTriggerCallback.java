package com.calravik.retail.android.internal.fallback;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.util.Option;

/**
 * Hands the location to the fallback SLC trigger, which matches on significant movement, and ends
 * the operation it began once any result, empty or not, arrives.
 */
public class FallbackTriggerCallback implements LocationResultCallback {
    public final FallbackSlcScheduler scheduler;
    public final OperationTracker tracker;

    public FallbackTriggerCallback(FallbackSlcScheduler scheduler, OperationTracker tracker) {
        this.scheduler = scheduler;
        this.tracker = tracker;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            scheduler.onLocationUpdate(location, tracker, scheduler.database.getDatabase());
        } finally {
            // Placed in finally so the operation is always ended, matching its begin in the
            // scheduler.
            tracker.end("FallbackSlcTrigger");
        }
    }
}
