/*
 * Runs after the Play services availability check and, if that check passed, removes the fence
 * registered under the key "PLOT", the single key used when fences are added. A failed check is
 * logged and turned into an already successful empty task, so the chain reports success.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

public class RemoveFenceContinuation implements Continuation<Void, Task<Void>> {
        public final AwarenessGeofenceMonitor.FenceClientHolder holder;

        public RemoveFenceContinuation(AwarenessGeofenceMonitor.FenceClientHolder holder) {
            this.holder = holder;
        }

        @Override
        public Task<Void> then(Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                FenceUpdateRequest request = new FenceUpdateRequest.Builder().removeFence("PLOT").build();
                return holder.client.updateFences(request);
            } else {
                Logger.log(holder.context, "AwarenessGeofenceMonitoringService", "removeFence unavailable");
                return Tasks.forResult(null);
            }
        }
    }
