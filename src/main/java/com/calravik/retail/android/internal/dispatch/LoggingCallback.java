/*
 * Callback wrapper that passes each result unchanged to the next callback and only then ends the
 * tracked operation under a fixed tag.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.model.PlotContext;

/**
 * A callback implementation that forwards the result and then tracks the finished operation.
 */
public class LoggingCallback implements NotificationCallbacks.Callback {

    public final NotificationCallbacks.Callback callback;

    public final OperationTracker tracker;

    /**
     * The service argument is not kept; only the next callback and the tracker are stored.
     */
    public LoggingCallback(BasicNotificationService service, NotificationCallbacks.Callback next, OperationTracker tracker) {
        this.callback = next;
        this.tracker = tracker;
    }

    @Override
    public void onResult(boolean status, Option<PlotContext> context) {
        callback.onResult(status, context);
        // Reached only after the forwarded call returns normally.
        tracker.end("BasicNotificationService_clearAccount");
    }
}
