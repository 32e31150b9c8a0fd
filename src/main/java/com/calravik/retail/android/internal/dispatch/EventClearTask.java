/*
 * Database work that deletes the given events through the event manager of the updater's outer
 * service, then has the updater send whatever remains, using the same context.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.util.Option;

import java.util.Set;

/**
 * Task to delete the given events from the database and then continue the update.
 */
public class EventClearTask implements DatabaseWork {

    public final BasicNotificationService.NotificationUpdater updater;

    public final Set events;

    public final Option context;

    public EventClearTask(BasicNotificationService.NotificationUpdater updater, Set events, Option context) {
        this.updater = updater;
        this.events = events;
        this.context = context;
    }

    @Override
    public void execute() {
        try {
            updater.outer().eventManager.deleteEvents(events);
            BasicNotificationService.NotificationUpdater.sendRemaining(updater, context);
        } catch (Throwable e) {
            // If the delete or the follow-up send throws, the notification is hidden before the
            // same exception is rethrown, so the failure still reaches the caller.
            updater.hideNotification();
            throw e;
        }
    }

}
