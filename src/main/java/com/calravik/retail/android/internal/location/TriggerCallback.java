package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Notified when a trigger fires or is dismissed.
 */
public interface TriggerCallback {

    void onTriggered(OperationTracker dispatcher, Option<PlotContext> trigger);

    void onDismissed(OperationTracker dispatcher, Option<PlotContext> trigger);


    /**
     * Forwards every call to all contained callbacks.
     */
    public final class CompositeTriggerCallback implements TriggerCallback {

        public final Collection<TriggerCallback> callbacks;

        public CompositeTriggerCallback(Collection<TriggerCallback> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onTriggered(OperationTracker dispatcher, Option<PlotContext> trigger) {
            for (TriggerCallback callback : callbacks) {
                callback.onTriggered(dispatcher, trigger);
            }
        }

        @Override
        public void onDismissed(OperationTracker dispatcher, Option<PlotContext> trigger) {
            for (TriggerCallback callback : callbacks) {
                callback.onDismissed(dispatcher, trigger);
            }
        }
    }
}
