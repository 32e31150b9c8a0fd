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

    void onForeground(OperationTracker plotLock);

    void onBackground(OperationTracker plotLock);

    void onDismiss(OperationTracker plotLock, Option<PlotContext> geofence);

    void onLost(OperationTracker plotLock, Option<PlotContext> geofence);

    void onMatch(OperationTracker plotLock, Option<PlotContext> geofence);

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
            PlotHelpers.checkNotNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public void onForeground(final OperationTracker plotLock) {
            // An exception from one listener stops dispatch to the ones after it.
            for (MatchListener listener : listeners) {
                listener.onForeground(plotLock);
            }
        }

        @Override
        public void onBackground(final OperationTracker plotLock) {
            for (MatchListener listener : listeners) {
                listener.onBackground(plotLock);
            }
        }

        @Override
        public void onDismiss(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.onDismiss(plotLock, geofence);
            }
        }

        @Override
        public void onLost(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.onLost(plotLock, geofence);
            }
        }

        @Override
        public void onMatch(final OperationTracker plotLock, final Option<PlotContext> geofence) {
            for (MatchListener listener : listeners) {
                listener.onMatch(plotLock, geofence);
            }
        }
    }
}
