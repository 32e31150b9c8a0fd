package com.calravik.retail.android.internal.listener;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Callbacks for matching events, each carrying the operation lock that keeps work alive.
 */
public interface MatchListener {

    void invalidate(OperationTracker plotLock);

    void stop(OperationTracker plotLock);

    void start(OperationTracker plotLock, Option<PlotContext> geofence);

    void restart(OperationTracker plotLock, Option<PlotContext> geofence);

    void update(OperationTracker plotLock, Option<PlotContext> geofence);

    /**
     * Fans every event out to all listeners in iteration order.
     */
    final class CompositeListener implements MatchListener {
        public final Collection<MatchListener> listeners;

        /**
         * The collection is stored, not copied, so later changes to it affect dispatch.
         */
        public CompositeListener(final Collection<MatchListener> listeners) {
            // Rejects a null collection here instead of failing on the first event.
            PlotHelpers.requireNonNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public void invalidate(final OperationTracker plotLock) {
            // An exception from one listener stops dispatch to the ones after it.
            for (MatchListener listener : listeners) {
                listener.invalidate(plotLock);
            }
        }

        @Override
        public void stop(final OperationTracker plotLock) {
            for (MatchListener listener : listeners) {
                listener.stop(plotLock);
            }
        }

        @Override
        public void start(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.start(plotLock, geofence);
            }
        }

        @Override
        public void restart(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.restart(plotLock, geofence);
            }
        }

        @Override
        public void update(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.update(plotLock, geofence);
            }
        }
    }
}
