/*
 * Default listener that hands newly loaded notifications to PlotHelpers.sendNearestNotifications
 * with its context and tracker, then ends the tracker's operation under the NotificationsLoaded
 * tag. The log records and location it receives are ignored.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogRecord;
import com.calravik.retail.android.internal.model.CampaignNotification;

import java.util.List;

/**
 * The default listener instance that is notified of newly fetched notifications.
 */
public final class NotificationsLoadedListener implements NotificationsListener {

    public final Context context;
    public final OperationTracker tracker;

    public NotificationsLoadedListener(Context context, OperationTracker tracker) {
        this.context = context;
        this.tracker = tracker;
    }

    @Override
    public void onNotificationsLoaded(List<LogRecord> logRecords,
                                      List<CampaignNotification> notifications,
                                      LocationWithAccuracy location) {
        PlotHelpers.sendNearestNotifications(notifications, context, tracker);
        // The tracker ends only after the send call has returned.
        tracker.end("NotificationsLoaded");
    }

    @Override
    public boolean isEmpty() {
        // Always false, so callers always treat this listener as doing work.
        return false;
    }
}
