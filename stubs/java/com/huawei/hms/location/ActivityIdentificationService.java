// Stand-in for Huawei Mobile Services' ActivityIdentificationService (not served by any registry
// here): only the members this library calls. Keeps the conversion requests by PendingIntent.
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class ActivityIdentificationService {
    // Shared by all services, since callers may ask for a new one each time.
    private static final Map<PendingIntent, ActivityConversionRequest> REGISTERED = new HashMap<>();

    ActivityIdentificationService() {
    }

    /**
     * Only records the request; unlike HMS, no conversion updates are ever sent to the intent.
     */
    public Task<Void> createActivityConversionUpdates(ActivityConversionRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            return TaskResults.failure(new IllegalArgumentException("A request and a PendingIntent are required"));
        }
        synchronized (REGISTERED) {
            REGISTERED.put(pendingIntent, request);
        }
        return TaskResults.success(null);
    }

    // Drops the conversion updates registered for this PendingIntent.
    public Task<Void> deleteActivityConversionUpdates(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return TaskResults.success(null);
    }
}
