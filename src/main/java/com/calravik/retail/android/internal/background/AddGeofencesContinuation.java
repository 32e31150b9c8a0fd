/*
 * Second step after a Play services availability check for adding fences: it submits the
 * geofencing request with the broadcast intent only when the check succeeded.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

public class AddGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GeofenceMonitor.GeofencingSession session;
    public final GeofencingRequest geofenceRequest;
    public final PendingIntent intent;

    public AddGeofencesContinuation(GeofenceMonitor.GeofencingSession session, GeofencingRequest geofenceRequest, PendingIntent intent) {
        this.session = session;
        this.geofenceRequest = geofenceRequest;
        this.intent = intent;
    }
    
    @Override
    public Task<Void> then(Task<Void> checkTask) throws Exception {
        // checkTask is the result of GoogleApiAvailability.checkApiAvailability for the session's
        // client.
        if (checkTask.isSuccessful()) {
            return session.client.addGeofences(geofenceRequest, intent);
        } else {
            Logger.log(session.context, "BasicGoogleMonitoringService", "addGeofences unavailable: %s", checkTask.getException());
            // An unavailable API is logged and turned into a successful null task, so callbacks
            // see success with no geofences added rather than a failure.
            return Tasks.forResult(null);
        }
    }
}
