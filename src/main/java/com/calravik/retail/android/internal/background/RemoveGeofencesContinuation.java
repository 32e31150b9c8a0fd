package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

/**
 * Removes every geofence registered with this PendingIntent, but only after the availability check
 * succeeds.
 */
public class RemoveGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GeofenceMonitor.GeofencingSession monitor;
    public final PendingIntent intent;
    
    public RemoveGeofencesContinuation(GeofenceMonitor.GeofencingSession monitor, PendingIntent intent) {
        this.monitor = monitor;
        this.intent = intent;
    }

    @Override
    public Task<Void> then(Task<Void> checkTask) throws Exception {
        if (checkTask.isSuccessful()) {
            return monitor.client.removeGeofences(intent);
        } else {
            Logger.log(monitor.context, "BasicGoogleMonitoringService", "removeGeofences unavailable: %s", checkTask.getException());
            // As with adding, an unavailable API turns into a successful null result instead of a
            // failure.
            return Tasks.forResult(null);
        }
    }
}
