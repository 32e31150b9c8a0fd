/*
 * Runs after a Play services availability check and, if that check passed, cancels the Nearby
 * Messages subscription tied to the given pending intent, which must be the intent used to
 * subscribe. A failed check logs its exception and yields an already successful empty task, so the
 * chain continues as if unsubscribing had worked.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

public class UnsubscribeContinuation implements Continuation<Void, Task<Void>> {
        public final BeaconMonitoringService.NearbyClient nearbyClient;
        public final PendingIntent pendingIntent;

        public UnsubscribeContinuation(BeaconMonitoringService.NearbyClient nearbyClient, PendingIntent pendingIntent) {
            this.nearbyClient = nearbyClient;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public Task<Void> then(Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                return nearbyClient.client.unsubscribe(pendingIntent);
            } else {
                Logger.logError(nearbyClient.service.context, "BeaconMonitoringService", "unsubscribe unavailable: %s",
                        new Object[]{task.getException()});
                return Tasks.forResult(null);
            }
        }
    }
