package com.calravik.retail.android.internal.fallback;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.util.Option;

/**
 * Hands the location to the fallback SLC trigger, which matches on significant movement, and ends
 * the operation it began once any result, empty or not, arrives.
 */
public class FallbackTriggerCallback implements LocationCallback2 {
    public final FallbackSlcScheduler scheduler;
    public final OperationTracker callbackHandler;

    public FallbackTriggerCallback(FallbackSlcScheduler scheduler, OperationTracker callbackHandler) {
        this.scheduler = scheduler;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            scheduler.onLocationUpdate(location, callbackHandler, scheduler.database.getDatabase());
        } finally {
            // Placed in finally so the operation is always ended, matching its begin in the
            // scheduler.
            callbackHandler.end("FallbackSlcTrigger");
        }
    }
}
