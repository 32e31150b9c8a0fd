/*
 * PlotTarget facade that records commands in a FIFO queue until the real target is handed to
 * invoke, then replays them in order and forwards later commands straight through. Each command is
 * wrapped as a PendingCall holding its arguments, and enqueue either appends it or runs it at
 * once, depending on the accepting flag. The lock guards target, accepting and pendingCalls
 * together. Queries don't wait: before the target is set, the collection getters return empty
 * lists and isReady returns false, while getTimestamp and setInterval throw.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.location.Location;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * A facade that records all calls to a backing target, until the backing target is set.
 */
public class DeferredPlotTarget implements PlotTarget {

    /**
     * Single monitor for target, accepting and pendingCalls, so the emptiness check in invoke and
     * the accepting test in enqueue can't interleave.
     */
    public final Object lock = new Object();

    /**
     * Synchronize on {@link #lock} to change.
     */
    public PlotTarget target = null;

    /**
     * Track whether we're still recording calls, synchronize on {@link #lock}.
     */
    public boolean accepting = true;

    /**
     * One recorded command; invoke applies it to the target it is given, which is the real target
     * both during replay and in direct forwarding.
     */
    public interface PendingCall {
        void invoke(PlotTarget target);
    }

    /**
     * Synchronize on {@link #lock} to access.
     */
    public LinkedList<PendingCall> pendingCalls = new LinkedList<>();

    /**
     * Holds the Location reference given at enqueue time, so changes made to that object before
     * replay are what the target sees.
     */
    private static class LocationCall implements PendingCall {

        private final Location location;

        LocationCall(DeferredPlotTarget target, Location location) {
            this.location = location;
        }

        public void invoke(PlotTarget target) {
            target.updateLocation(location);
        }
    }

    private static class ContextualPageCall implements PendingCall {

        private final RequestContextualPageCallback callback;

        ContextualPageCall(DeferredPlotTarget target, RequestContextualPageCallback callback) {
            this.callback = callback;
        }

        public void invoke(PlotTarget target) {
            target.requestContextualPage(callback);
        }
    }


    private static class TriggerCall implements PendingCall {

        private final Collection regions;
        private final TriggerType type;
        private final Map tags;

        TriggerCall(DeferredPlotTarget target, Collection regions, TriggerType type, Map tags) {
            this.regions = regions;
            this.type = type;
            this.tags = tags;
        }

        public void invoke(PlotTarget target) {
            target.recordTrigger(regions, type, tags);
        }
    }

    private static class IdentifierCall implements PendingCall {

        private final Plot.PlotCallback callback;

        IdentifierCall(DeferredPlotTarget target, Plot.PlotCallback callback) {
            this.callback = callback;
        }

        public void invoke(PlotTarget target) {
            target.requestIdentifier(callback);
        }
    }

    /**
     * Commands without arguments, such as start, only need to keep their place in the queue, so
     * the call object carries no state.
     */
    private static class StartCall implements PendingCall {

        StartCall(DeferredPlotTarget target) {
        }

        public void invoke(PlotTarget target) {
            target.start();
        }
    }

    private static class ResetCall implements PendingCall {

        ResetCall(DeferredPlotTarget target) {
        }

        public void invoke(PlotTarget target) {
            target.reset();
        }
    }

    private static class FlushCall implements PendingCall {

        FlushCall(DeferredPlotTarget target) {
        }

        public void invoke(PlotTarget target) {
            target.flush();
        }
    }

    private static class RefreshCall implements PendingCall {

        RefreshCall(DeferredPlotTarget target) {
        }

        public void invoke(PlotTarget target) {
            target.refresh();
        }
    }

    private static class FlagCall implements PendingCall {

        private final String name;
        private final boolean flag;

        FlagCall(DeferredPlotTarget target, String name, boolean flag) {
            this.name = name;
            this.flag = flag;
        }

        public void invoke(PlotTarget target) {
            target.setFlag(name, flag);
        }
    }

    private static class PropertyCall implements PendingCall {

        private final String name;
        private final String value;

        PropertyCall(DeferredPlotTarget target, String name, String value) {
            this.name = name;
            this.value = value;
        }

        public void invoke(PlotTarget target) {
            target.setProperty(name, value);
        }
    }


    private static class TagsCall implements PendingCall {

        private final Plot.PlotCallback callback;

        TagsCall(DeferredPlotTarget target, Plot.PlotCallback callback) {
            this.callback = callback;
        }

        public void invoke(PlotTarget target) {
            // On replay the target gets a fresh callback that passes the tag map on to the
            // caller's stored callback.
            target.requestTags(new Plot.PlotCallback<Map<String, String>>() {
                @Override
                public void apply(Map<String, String> tags) {
                    callback.apply(tags);
                }
            });
        }
    }

    // Start of DeferredTarget Code

    /**
     * Run when the target was created.
     */
    public void invoke(PlotTarget newTarget) {
        // The target may be set only once; a second invoke throws before touching the queue.
        synchronized (lock) {
            if (target != null) {
                throw new IllegalStateException("Target already set");
            } else {
                this.target = newTarget;
            }
        }

        // Drains one call per pass. Each call is removed under the lock but run outside it, so the
        // target's code never runs while the lock is held and other threads can keep enqueueing.
        while (true) {
            PendingCall pendingCall = null;
            synchronized (lock) {
                // Calls enqueued during the drain land behind earlier ones and are replayed by
                // later passes, so order is kept. Accepting is turned off under the same lock that
                // saw the empty queue, so no enqueue can slip in between and be lost. Example:
                // start() then setProperty("a", "b") before invoke gives the queue [StartCall,
                // PropertyCall]; invoke(t) runs t.start() then t.setProperty("a", "b"), and a
                // later flush() calls t.flush() at once.
                if (pendingCalls.isEmpty()) {
                    accepting = false;
                    break;
                } else {
                    pendingCall = pendingCalls.removeFirst();
                }
            }
            pendingCall.invoke(target);
        }
    }

    @Override
    public void flush() {
        enqueue(new FlushCall(this));
    }

    @Override
    public Collection<BaseTrigger> getTriggers() {
        // Reads target once into a local so the null check and the call use the same reference.
        // Because target is set before the drain, queries can reach the target while recorded
        // commands are still being replayed.
        PlotTarget currentTarget = target;

        if (currentTarget != null) {
            return currentTarget.getTriggers();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<SentNotification> getSentNotifications() {
        PlotTarget currentTarget = target;

        if (currentTarget != null) {
            return currentTarget.getSentNotifications();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void start() {
        enqueue(new StartCall(this));
    }

    @Override
    public void stop() {
        enqueue(new StopCall(this));
    }

    private static class StopCall implements PendingCall {

        StopCall(DeferredPlotTarget target) {
        }

        public void invoke(PlotTarget target) {
            target.stop();
        }
    }

    @Override
    public Collection<SentGeotrigger> getSentGeotriggers() {
        PlotTarget currentTarget = target;

        if (currentTarget != null) {
            return currentTarget.getSentGeotriggers();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Option<Long> getTimestamp() {
        // Unlike the collection getters, this offers no default value, so callers must wait until
        // invoke has run.
        PlotTarget currentTarget = target;

        if (currentTarget == null) {
            throw new IllegalStateException("Initialization not complete");
        } else {
            return currentTarget.getTimestamp();
        }
    }

    @Override
    public void refresh() {
        enqueue(new RefreshCall(this));
    }

    /**
     * Returns false both before invoke and whenever the target itself reports that it isn't ready.
     */
    public boolean isReady() {
        PlotTarget currentTarget = target;
        return currentTarget != null && currentTarget.isReady();
    }

    @Override
    public void removeProperty(final String name, final String value) {
        // Captures the arguments in an anonymous PendingCall rather than a named class; replay
        // behaves the same way.
        enqueue(new PendingCall() {
            @Override
            public void invoke(PlotTarget plotTarget) {
                plotTarget.removeProperty(name, value);
            }
        });
    }

    @Override
    public void requestTags(Plot.PlotCallback<Map<String, String>> callback) {
        enqueue(new TagsCall(this, callback));
    }

    /**
     * Decides under the lock whether to record, but runs the call only after releasing it, on the
     * caller's thread. While recording, this returns before the command takes effect, so results
     * of requestTags, requestIdentifier and requestContextualPage arrive only after replay.
     */
    public final void enqueue(PendingCall call) {
        boolean doInvoke;
        synchronized (lock) {
            doInvoke = !accepting;
            if (!doInvoke) {
                pendingCalls.add(call);
            }
        }
        if (doInvoke) {
            call.invoke(target);
        }
    }

    @Override
    public void setFlag(String name, boolean value) {
        enqueue(new FlagCall(this, name, value));
    }

    @Override
    public void setProperty(String name, String value) {
        enqueue(new PropertyCall(this, name, value));
    }

    @Override
    public void setInterval(final long minInterval) {
        // Not queued: before invoke this throws IllegalStateException instead of being replayed,
        // so it must be called after invoke.
        PlotTarget currentTarget = target;

        if (currentTarget == null) {
            throw new IllegalStateException("Initialization not complete");
        } else {
            currentTarget.setInterval(minInterval);
        }
    }

    @Override
    public void reset() {
        enqueue(new ResetCall(this));
    }

    @Override
    public void logEvent(final String event, final Option<Integer> code, final Option<Integer> level, final String requestIdentifier, final String action, final String label, final Integer value, final boolean value_fails, final boolean noninteraction, final Boolean immediate, final Option<Boolean> visited, final Option<Boolean> email) {
        // All twelve arguments are captured at call time, the Option values included, and passed
        // unchanged on replay.
        enqueue(new PendingCall() {
            @Override
            public void invoke(PlotTarget plotTarget) {
                plotTarget.logEvent(event, code, level, requestIdentifier, action, label, value, value_fails, noninteraction, immediate, visited, email);
            }
        });
    }

    @Override
    public void updateLocation(Location location) {
        enqueue(new LocationCall(this, location));
    }

    @Override
    public void requestContextualPage(RequestContextualPageCallback callback) {
        enqueue(new ContextualPageCall(this, callback));
    }

    @Override
    public void recordTrigger(Collection<Map<String, String>> regions, TriggerType triggerType, Map<String, String> tags) {
        enqueue(new TriggerCall(this, regions, triggerType, tags));
    }

    @Override
    public void requestIdentifier(Plot.PlotCallback<String> callback) {
        enqueue(new IdentifierCall(this, callback));
    }

}
