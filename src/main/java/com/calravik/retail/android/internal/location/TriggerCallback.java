/*
 * Declares the two scheduled-job events, data update and refresh, each carrying an operation
 * tracker and an optional trigger context. A composite passes every event on to a collection of
 * callbacks in that collection's iteration order.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Notified when a scheduled job runs: a data update, or a refresh or dwell check.
 */
public interface TriggerCallback {

    void onDataUpdateJob(OperationTracker tracker, Option<PlotContext> trigger);

    void onRefreshJob(OperationTracker tracker, Option<PlotContext> trigger);


    /**
     * Forwards every call to all contained callbacks.
     */
    public final class CompositeTriggerCallback implements TriggerCallback {

        public final Collection<TriggerCallback> callbacks;

        /**
         * The collection is stored as passed, not copied, so later changes to it change who is
         * notified; an empty collection makes each call a no-op.
         */
        public CompositeTriggerCallback(Collection<TriggerCallback> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onDataUpdateJob(OperationTracker tracker, Option<PlotContext> trigger) {
            for (TriggerCallback callback : callbacks) {
                callback.onDataUpdateJob(tracker, trigger);
            }
        }

        @Override
        public void onRefreshJob(OperationTracker tracker, Option<PlotContext> trigger) {
            for (TriggerCallback callback : callbacks) {
                callback.onRefreshJob(tracker, trigger);
            }
        }
    }
}
