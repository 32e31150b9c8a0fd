package com.calravik.retail.android.internal.background;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Transformer;

/**
 * Wraps an existing client in an already completed task; the nearbyClient argument is not used.
 */
public class MessagesClientToTask implements Transformer<MessagesClient, Task<MessagesClient>> {
        public MessagesClientToTask(BeaconMonitoringService.NearbyClient nearbyClient) {
        }

        @Override
        public Task<MessagesClient> apply(MessagesClient client) {
            return Tasks.forResult(client);
        }
    }
