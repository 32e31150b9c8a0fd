/*
 * Throttler step that uploads stored events only when at least one of them is older than the
 * service's suspend interval. It builds a UTC cutoff of now minus that interval in seconds and
 * scans for the first event before the cutoff. A match sends the entire set, not just the old
 * events, and the send receives the callback; otherwise the callback gets false.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class OldEventCheck implements BasicNotificationService.Throttler {

    public final BasicNotificationService service;

    public final TriggerSource trigger;

    public final Option context;

    public OldEventCheck(BasicNotificationService service, TriggerSource trigger, Option context) {
        this.service = service;
        this.trigger = trigger;
        this.context = context;
    }

    @Override
    public void run(NotificationCallbacks.Callback callback) {
        Set<Event> events = service.eventManager.getAllEvents();

        Calendar suspendIntervalCal = service.clock.getUtcCalendar();
        // Example: with a suspend interval of 3600, the cutoff is one hour before the current UTC
        // time.
        suspendIntervalCal.add(Calendar.SECOND, BasicNotificationService.getSuspendInterval(service) * -1);

        boolean shouldUpload = false;
        for (Event event : events) {
            Date time = event.getTime();
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTime(time);
            // Calendar.before compares instants, so the default time zone of eventTime does not
            // skew the test against the UTC cutoff.
            if (eventTime.before(suspendIntervalCal)) {
                String message = "Old event found: " + event;
                shouldUpload = true;
                break;
            }
        }

        if (shouldUpload) {
            BasicNotificationService.sendEvents(service, events, null, null, null, trigger, callback, context);
        } else {
            callback.onResult(false, context);
        }
    }
}
