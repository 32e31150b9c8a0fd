/*
 * Sends a chosen list of events on to PlotBroadcastHandler, once per instance. filter logs how
 * many events passed and then each event, tagged with the pending session. It wraps the list in an
 * explicit plot.StoreEvents intent, hands it to PlotHelpers.handleBroadcastIntent, and then clears
 * pendingSession to None.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the events that passed the filter to PlotBroadcastHandler.
 */
public final class EventFilter {

    public final Context context;
    public final List<Event> events;
    public boolean filtered;
    public Option<PlotContext> pendingSession;

    public EventFilter(Context context, List<Event> events, Option<PlotContext> pendingSession) {
        this.context = context;

        this.filtered = false;
        this.events = events;
        this.pendingSession = pendingSession;
    }

    /**
     * A second call throws. The flag is set before any other work, so a call that fails later
     * still counts as done.
     */
    public void filter(List<Event> allowed) {
        if (filtered) {
            throw new IllegalStateException("Events already filtered");
        } else {
            filtered = true;
        }

        ArrayList<Event> list;
        // A null list is sent as an empty list rather than skipped, so the handler still gets the
        // intent with zero events.
        if (allowed == null) {
            list = new ArrayList<>(0);
        } else if (allowed instanceof ArrayList) {
            // An ArrayList is reused without copying; other List types are copied because
            // putParcelableArrayListExtra takes an ArrayList.
            list = (ArrayList) allowed;
        } else {
            list = new ArrayList<>(allowed);
        }

        Logger.log(context, pendingSession, "EventFilterUtil", String.format("%s Events passed", list.size()));
        for (Event event : list) {
            Logger.log(context, pendingSession, "EventFilterUtil", "%s", event.toString());
        }

        Intent intent = new Intent("plot.StoreEvents", null, context, PlotBroadcastHandler.class);
        intent.putParcelableArrayListExtra("events", list);
        PlotHelpers.handleBroadcastIntent("EventFilterUtil", context, intent);

        pendingSession = None.getInstance();
    }
}
