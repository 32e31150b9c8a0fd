/*
 * Runs after the Play services availability check and, only when that check passed, registers the
 * given fences as one combined fence under the key "PLOT", with the pending intent that will carry
 * its state changes. When the check failed, it logs and returns an already successful empty task,
 * so the caller's chain sees success instead of an error.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.support.Logger;

import java.util.List;

public class AddFencesContinuation implements Continuation<Void, Task<Void>> {
        public final AwarenessGeofenceMonitor.FenceClientHolder holder;
        public final List fences;
        public final PendingIntent pendingIntent;

        public AddFencesContinuation(AwarenessGeofenceMonitor.FenceClientHolder holder, List fences, PendingIntent pendingIntent) {
            this.holder = holder;
            this.fences = fences;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public Task<Void> then(Task<Void> task) throws Exception {
            if (task.isSuccessful()) {
                // The list must hold AwarenessFence objects. OR-ing them means that meeting any
                // one fence's condition makes the single combined fence TRUE.
                AwarenessFence fence = AwarenessFence.or(fences);
                FenceUpdateRequest request =
                        new FenceUpdateRequest.Builder()
                                .addFence("PLOT", fence, pendingIntent)
                                .build();

                return holder.client.updateFences(request);
            } else {
                Logger.log(holder.context, "AwarenessGeofenceMonitoringService", "addFences unavailable");
                return Tasks.forResult(null);
            }
        }
    }
