/*
 * Wraps a transition-update request as a Transformer that the task runner applies to the
 * ActivityRecognitionClient, returning the resulting Task.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.calravik.retail.android.internal.support.Transformer;

public class ActivityTransitionRequester implements Transformer {
    public final ActivityDetectionService service;
    public final ActivityTransitionRequest request;

    public ActivityTransitionRequester(ActivityDetectionService service, ActivityTransitionRequest request) {
        this.service = service;
        this.request = request;
    }

    @Override
    public Object apply(Object input) {
        // Uses the service's shared PendingIntent, the same one unregister later removes.
        return ((ActivityRecognitionClient) input).requestActivityTransitionUpdates(request,
                ActivityDetectionService.getPendingIntent(service));
    }
}
