/*
 * Throttler step that reads every stored event from the service's event manager. When the store is
 * empty it reports true with the stored context at once; otherwise it passes the whole set to
 * BasicNotificationService.sendEvents with the callback, leaving the location, accuracy and
 * version slots null, and the send reports the result.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * A Throttler implementation that sends the stored events if there are any.
 */
public class EmptyEventCheck implements BasicNotificationService.Throttler {

    public final BasicNotificationService service;

    public final Option context;

    public final TriggerSource trigger;

    public EmptyEventCheck(BasicNotificationService service, Option context, TriggerSource trigger) {
        this.service = service;
        this.context = context;
        this.trigger = trigger;
    }

    @Override
    public void run(NotificationCallbacks.Callback callback) {
        Set<Event> events = service.eventManager.getAllEvents();

        if(events.isEmpty()) {
            callback.onResult(true, context);
        } else {
            BasicNotificationService.sendEvents(service, events, null, null, null, trigger, callback, context);
        }
    }
}
