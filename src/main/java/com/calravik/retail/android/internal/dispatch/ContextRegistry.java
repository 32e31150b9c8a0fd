/*
 * Tracks PlotContext objects by their UUID string, so that a context can travel with an Intent as
 * the CONTEXT_INTENT_ID extra and be found again where the Intent is received. Callers create a
 * context, write its id into intents, and pair each acquire with a release. A release that brings
 * the usage count to zero drops that context and sends any buffered log text as a debuglog_entry
 * event. It then sweeps out every other context older than timeoutMillis.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.model.LogBuffer;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Keeps track of the PlotContexts that are passed along with intents, counting their usages.
public final class ContextRegistry implements NotificationLookup {
    /**
     * Keyed by uuid.toString(). The synchronized wrapper makes single calls thread-safe, but
     * iterating still needs a synchronized block on the map itself.
     */
    public final Map<String, PlotContext> contexts;
    /**
     * Guards only usageCount changes, and is a different monitor from the one the map locks on.
     */
    public final Object lock = new Object();
    /**
     * Age limit used by the sweep in release, measured from each context's creationDate.
     */
    public final int timeoutMillis;
    public final Clock clock;
    public final EventManager eventManager;
    public final Context context;

    public ContextRegistry(Clock clock, EventManager eventManager, Context context, int timeoutMillis) {
        this.clock = clock;
        this.eventManager = eventManager;
        this.contexts = Collections.synchronizedMap(new HashMap<String, PlotContext>());
        this.context = context;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Option<PlotContext> findContext(Intent intent) {
        final String uuidKey = intent.getStringExtra("CONTEXT_INTENT_ID");

        if (uuidKey == null) {
            Logger.log(context, None.getInstance(), "PlotContext", "Intent doesn't contain plotContext key");
            return None.getInstance();
        }

        // A well-formed key can still miss here if its context was already released or swept. That
        // case returns None without logging.
        if (!contexts.containsKey(uuidKey)) {
            return None.getInstance();
        } else {
            return new Some<>(contexts.get(uuidKey));
        }
    }

    @Override
    public void release(Option<PlotContext> context) {

        // None, or a context whose key is no longer in the map, is ignored, so an extra release
        // after removal does nothing.
        if (isRegistered(context)) {
            adjustUsage(context.get(), false);
            if (context.get().usageCount == 0) {
                removeContext(context.get());

                final ArrayList<PlotContext> contextsToRemove = new ArrayList<>();
                Calendar instance = clock.getUtcCalendar();

                //first we iterate over the list, holding the map's lock as a synchronized map's
                //iteration must
                synchronized (contexts) {
                    for (Map.Entry<String, PlotContext> entrySet : contexts.entrySet()) {
                        PlotContext ctx = entrySet.getValue();
                        // One Calendar is reused for every entry, and setTime resets it on each
                        // pass, so the added timeout never builds up. For example, with
                        // timeoutMillis 60000, a context created at 10:00:00 is selected once the
                        // current time passes 10:01:00.
                        instance.setTime(ctx.creationDate);
                        instance.add(Calendar.MILLISECOND, timeoutMillis);

                        if (new Date().after(instance.getTime())) {
                            contextsToRemove.add(ctx);
                            Logger.log(this.context, None.getInstance(), "PlotContext", "PlotContext timeout: %s", ctx.toString());
                        }
                    }
                }

                // ... then we remove all the items we've selected in the loop above
                for (PlotContext removeCtx : contextsToRemove) {
                    removeContext(removeCtx);
                }
            }
        }
    }

    public final void removeContext(PlotContext ctx) {
        // The buffer text is copied under the buffer's own lock so a concurrent writer can't
        // change it mid-read. The event is sent before the map entry is removed.
        if (ctx.logBuffer.hasContent()) {
            Date date = new Date();
            HashMap<String, String> fields = new HashMap<>();
            LogBuffer logContext = ctx.logBuffer;
            String content;
            synchronized (logContext.lock) {
                content = logContext.buffer.toString();
            }
            fields.put("contents", content);
            eventManager.addEventWithContext("debuglog_entry", date, fields, new Some<>(ctx));
            ctx.uuid.toString();
        }

        contexts.remove(ctx.uuid.toString());
    }

    public final void adjustUsage(PlotContext ctx, boolean add) {
        // Without this lock, concurrent increments and decrements on the same context could lose
        // updates.
        synchronized (lock) {
            if (add)
                ctx.usageCount++;
            else
                ctx.usageCount--;
        }
    }

    public final boolean isRegistered(Option<PlotContext> ctx) {
        if (ctx.isEmpty()) {
            return false;
        }

        if (!contexts.containsKey(ctx.get().uuid.toString())) {
            ctx.get().toString();
            return false;
        }

        return true;
    }

    @Override
    public void acquire(Option<PlotContext> context) {
        if (isRegistered(context) && contexts.containsKey(context.get().uuid.toString())) {
            adjustUsage(context.get(), true);
        }
    }

    @Override
    public Option<PlotContext> createContext(TriggerSource type, Class<?> classType) {
        return this.createContext(type, "", classType);
    }

    @Override
    public Option<PlotContext> createContext(TriggerSource type, String label, Class<?> classType) {
        // The creation time recorded here is what the timeout sweep in release measures from.
        PlotContext ctx = new PlotContext(type, label, classType, new Date());
        contexts.put(ctx.uuid.toString(), ctx);
        return new Some<>(ctx);
    }

    @Override
    public void putContextId(Intent intent, Option<PlotContext> context) {
        // An empty Option leaves the intent untouched, so findContext later returns None for it.
        if (!context.isEmpty()) {
            intent.putExtra("CONTEXT_INTENT_ID", context.get().uuid.toString());
        }
    }
}
