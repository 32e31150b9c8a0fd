/*
 * Consumes the task that yields a Nearby Messages client and, once a client is available, hands it
 * the received intent so the messages it carries reach the listener. A failed task that has an
 * exception is logged under the owning service's context. A successful task with a null client, or
 * a failure without an exception, is dropped without logging.
 */
package com.calravik.retail.android.internal.background;

import android.content.Intent;

import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

public class MessageIntentCallback implements Consumer<Task<MessagesClient>> {
        public final BeaconMonitoringService.NearbyClient nearbyClient;
        public final Intent intent;
        public final MessageListener listener;

        public MessageIntentCallback(BeaconMonitoringService.NearbyClient nearbyClient, Intent intent, MessageListener listener) {
            this.nearbyClient = nearbyClient;
            this.intent = intent;
            this.listener = listener;
        }

        @Override
        public void accept(Task<MessagesClient> task) {
            if (task.isSuccessful() && task.getResult() != null) {
                task.getResult().handleIntent(intent, listener);
            } else if (task.getException() != null) {
                Logger.log(nearbyClient.service.context, "BeaconMonitoringService", "Failed to handle intent");
            }
        }
    }
