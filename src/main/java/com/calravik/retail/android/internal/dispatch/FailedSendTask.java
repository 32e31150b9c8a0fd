/*
 * Database-thread task queued by NotificationUpdater.onSendFailed: it logs the send failure, hides
 * the updater's sticky notification, then completes the updater's callback with success set to
 * true.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class FailedSendTask implements DatabaseWork {

    public final BasicNotificationService.NotificationUpdater notificationUpdater;
    public final Exception exception;
    public final Option plotContext;

    public FailedSendTask(BasicNotificationService.NotificationUpdater notificationUpdater,
                          Exception exception,
                          Option plotContext) {
        this.notificationUpdater = notificationUpdater;
        this.exception = exception;
        this.plotContext = plotContext;
    }

    @Override
    public void execute() {
        Logger.logException(
                notificationUpdater.outer().context,
                "BasicNotificationService",
                "Failed to send events",
                exception
        );

        // Hiding comes first so the notification is stopped before the caller is told the run
        // ended.
        notificationUpdater.hideNotification();
        notificationUpdater.callback.onResult(true, plotContext);
    }
}
