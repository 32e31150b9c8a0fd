/*
 * Second step after a Play services availability check for clearing fences: it removes every
 * geofence registered with the given PendingIntent, but only when the check succeeded.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

public class RemoveGeofencesContinuation implements Continuation<Void, Task<Void>> {
    public final GeofenceMonitor.GeofencingSession session;
    public final PendingIntent intent;
    
    public RemoveGeofencesContinuation(GeofenceMonitor.GeofencingSession session, PendingIntent intent) {
        this.session = session;
        this.intent = intent;
    }

    @Override
    public Task<Void> then(Task<Void> checkTask) throws Exception {
        if (checkTask.isSuccessful()) {
            return session.client.removeGeofences(intent);
        } else {
            Logger.log(session.context, "BasicGoogleMonitoringService", "removeGeofences unavailable: %s", checkTask.getException());
            // When the API is unavailable the failure is logged and a successful null task is
            // returned, so the clear callback does not see an error.
            return Tasks.forResult(null);
        }
    }
}
