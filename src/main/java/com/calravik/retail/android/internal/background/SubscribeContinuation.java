/*
 * Runs after a Play services availability check and, if that check passed, subscribes the Nearby
 * Messages client so that matching messages are delivered through the given pending intent with
 * the given options. On a failed check, it logs the check's exception and returns an already
 * successful empty task, so later steps see success and no subscription is made.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

public class SubscribeContinuation implements Continuation<Void, Task<Void>> {
        public final BeaconMonitoringService.NearbyClient nearbyClient;
        public final PendingIntent pendingIntent;
        public final SubscribeOptions subscribeOptions;

        public SubscribeContinuation(BeaconMonitoringService.NearbyClient nearbyClient, PendingIntent pendingIntent, SubscribeOptions subscribeOptions) {
            this.nearbyClient = nearbyClient;
            this.pendingIntent = pendingIntent;
            this.subscribeOptions = subscribeOptions;
        }

        @Override
        public Task<Void> then(Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                return nearbyClient.client.subscribe(pendingIntent, subscribeOptions);
            } else {
                Logger.logError(nearbyClient.service.context, "BeaconMonitoringService", "subscribe unavailable: %s",
                        new Object[]{task.getException()});
                return Tasks.forResult(null);
            }
        }
    }
