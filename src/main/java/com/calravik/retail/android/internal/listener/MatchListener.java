/*
 * Declares five lifecycle callbacks for matching, all taking the operation tracker. Three of them
 * also take an optional plot context. CompositeListener fans each call out to every listener of a
 * collection, in that collection's iteration order, with the same arguments.
 */
package com.calravik.retail.android.internal.listener;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Callbacks for matching events, each carrying the operation tracker that keeps work alive.
 */
public interface MatchListener {

    void invalidate(OperationTracker tracker);

    void stop(OperationTracker tracker);

    void start(OperationTracker tracker, Option<PlotContext> plotContext);

    void restart(OperationTracker tracker, Option<PlotContext> plotContext);

    void update(OperationTracker tracker, Option<PlotContext> plotContext);

    /**
     * A listener that throws ends the loop, so the listeners after it miss that event.
     */
    final class CompositeListener implements MatchListener {
        public final Collection<MatchListener> listeners;

        /**
         * The collection is stored as given, not copied, so later changes to it change which
         * listeners are called.
         */
        public CompositeListener(final Collection<MatchListener> listeners) {
            PlotHelpers.requireNonNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public void invalidate(final OperationTracker tracker) {
            // The tracker is only passed along; no begin or end is done on it here, so balancing
            // it is up to the listeners.
            for (MatchListener listener : listeners) {
                listener.invalidate(tracker);
            }
        }

        @Override
        public void stop(final OperationTracker tracker) {
            for (MatchListener listener : listeners) {
                listener.stop(tracker);
            }
        }

        @Override
        public void start(final OperationTracker tracker, final Option<PlotContext> plotContext) {
            // Every listener receives the same Option instance.
            for (MatchListener listener : listeners) {
                listener.start(tracker, plotContext);
            }
        }

        @Override
        public void restart(final OperationTracker tracker, final Option<PlotContext> plotContext) {
            for (MatchListener listener : listeners) {
                listener.restart(tracker, plotContext);
            }
        }

        @Override
        public void update(final OperationTracker tracker, final Option<PlotContext> plotContext) {
            for (MatchListener listener : listeners) {
                listener.update(tracker, plotContext);
            }
        }
    }
}
