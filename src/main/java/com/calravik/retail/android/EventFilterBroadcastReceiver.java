package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.EventFilter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.SharedInstance;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Broadcast Receiver to receive <i>Event Filter</i> events. The <i>Event Filter</i> allows the app
 * to determine whether an event will be reported to the server.<br/><br/>
 *
 * Application developers implement {@link #filterEvents(List)} in order to provide their own event filter.
 *
 * @see Plot
 * @see Event
 */
public abstract class EventFilterBroadcastReceiver extends BroadcastReceiver {
    /**
     * A single worker thread for this receiver's filter task. A new receiver is made for each
     * broadcast, so onReceive shuts the executor down after handing over the task, and the thread
     * ends when the task is done.
     */
    public ExecutorService executor = new ScheduledThreadPoolExecutor(1);

    public Context context = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        OperationTracker heldLock = null;
        try {
            this.context = context.getApplicationContext();

            // The sender passes the index of a lock it created; -1 when absent, and a null lock is
            // allowed throughout.
            final int lockIndex = intent.getIntExtra("lockIndex", -1);
            final WakeLockFactory wakeLockFactory = (WakeLockFactory) SharedInstance.getInstance(context);
            final OperationTracker receiveLock = wakeLockFactory.getLock(lockIndex);

            if (receiveLock != null) {
                // Acquired on the main thread before handing off, so the work stays covered until
                // the task releases it.
                receiveLock.begin("EventFilterReceiver");
                heldLock = receiveLock;
            }

            Objects.requireNonNull(PlotSdk.getBasicInterface(context));
            final NotificationLookup contextRegistry = PlotSdk.instance.getContextRegistry();

            executor.execute(new FilterTask(this.context, receiveLock, intent, contextRegistry));
            executor.shutdown();
        } catch (Exception e) {
            // No task started to release the lock taken above, so it is released here.
            if (heldLock != null) {
                heldLock.end("EventFilterReceiver");
            }
            Logger.logException(context, "EventFilterReceiver", "Unhandled exception in onReceive", e);
        }
    }

    public abstract List<Event> filterEvents(List<Event> events);

    public Context getContext() {
        return context;
    }

    /**
     * Runs the app's filterEvents off the main thread and passes the kept events back to the SDK.
     */
    public class FilterTask implements Runnable {
        public final Context context;
        public final OperationTracker releaser;
        public final Intent intent;
        public final NotificationLookup contextRegistry;

        public FilterTask(Context context, OperationTracker releaser, Intent intent, NotificationLookup contextRegistry) {
            this.context = context;
            this.releaser = releaser;
            this.intent = intent;
            this.contextRegistry = contextRegistry;
        }

        @Override
        public void run() {
            try {
                try {
                    final Context ctx = this.context;

                    final String filterEventsAction = PlotHelpers.qualifyWithPackageName(ctx, "plot.FilterEvents");

                    // Only the package-qualified FilterEvents action is filtered; any other action
                    // is ignored, but the lock is still released.
                    if (filterEventsAction.equals(this.intent.getAction())) {
                        final Option<PlotContext> plotContext = this.contextRegistry.findContext(this.intent);
                        final EventFilter eventFilter = PlotHelpers.createEventFilter(this.intent, ctx, plotContext);
                        final List<Event> eventList = new ArrayList<Event>(eventFilter.events);

                        // filterEvents gets a copy of the event list, so changes made to it by the
                        // app do not touch eventFilter.events.
                        eventFilter.filter(filterEvents(eventList));
                    } else {
                        this.intent.getAction();
                    }
                } finally {
                    // the lock is released before a failure gets logged
                    if (this.releaser != null) {
                        this.releaser.end("EventFilterReceiver");
                    }
                }
            } catch (Exception e) {
                Logger.logException(context, "EventFilterReceiver", "Unhandled exception in EventFilter", e);
            }
        }
    }
}
