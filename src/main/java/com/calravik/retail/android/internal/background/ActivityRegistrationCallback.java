/*
 * Completion handler for the transition-update registration task started in
 * ActivityDetectionService.updateRegistration, holding the service, tracker and context of that
 * call.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class ActivityRegistrationCallback implements Consumer {
    public final ActivityDetectionService service;
    public final OperationTracker tracker;
    public final Option context;

    public ActivityRegistrationCallback(ActivityDetectionService service, OperationTracker tracker, Option context) {
        this.service = service;
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void accept(Object obj) {
        // The argument is cast to the finished registration task.
        Task<Void> task = (Task<Void>) obj;
        // Closes the span opened before the request, ahead of logging, whatever the outcome.
        tracker.end("BasicActivityDetectionService_registerForTransitionUpdates");
        if (task.isSuccessful()) {
            Logger.log(service.context, context, "BasicActivityDetectionService", "Successfully registered for transition updates");
        } else {
            // Without an attached exception the reason is logged as Unknown.
            Logger.log(service.context, context, "BasicActivityDetectionService", "Failed registering for transition updates with reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown");
        }
    }

}
