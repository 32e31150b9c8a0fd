package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

/**
 * Adds geofences only after the API availability check succeeds.
 */
public class AddGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GeofenceMonitor.GeofencingSession monitor;
    public final GeofencingRequest geofenceRequest;
    public final PendingIntent intent;

    public AddGeofencesContinuation(GeofenceMonitor.GeofencingSession monitor, GeofencingRequest geofenceRequest, PendingIntent intent) {
        this.monitor = monitor;
        this.geofenceRequest = geofenceRequest;
        this.intent = intent;
    }
    
    @Override
    public Task<Void> then(Task<Void> checkTask) throws Exception {
        if (checkTask.isSuccessful()) {
            return monitor.client.addGeofences(geofenceRequest, intent);
        } else {
            Logger.log(monitor.context, "BasicGoogleMonitoringService", "addGeofences unavailable: %s", checkTask.getException());
            // A failed check resolves to a successful null task, so callers cannot tell this apart
            // from a completed add.
            return Tasks.forResult(null);
        }
    }
}
