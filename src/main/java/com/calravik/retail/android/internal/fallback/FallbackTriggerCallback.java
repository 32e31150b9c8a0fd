package com.calravik.retail.android.internal.fallback;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.util.Option;

/**
 * Ends the operation begun by the fallback SLC trigger once any result, empty or not, arrives.
 */
public class FallbackTriggerCallback implements LocationCallback2 {
    public final OperationTracker callbackHandler;

    public FallbackTriggerCallback(FallbackSlcScheduler scheduler, OperationTracker callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            location.isEmpty();
        } finally {
            // Placed in finally so the operation is always ended, matching its begin in the
            // scheduler.
            callbackHandler.end("FallbackSlcTrigger");
        }
    }
}
