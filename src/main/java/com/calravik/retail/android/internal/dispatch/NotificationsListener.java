package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogRecord;
import com.calravik.retail.android.internal.model.CampaignNotification;

import java.util.List;

/**
 * Callback class that will be notified whenever new notification data has been
 * loaded.
 */
public interface NotificationsListener {

    /**
     * Called when notifications were loaded.
     *
     * @param logRecords Loaded log records.
     * @param notifications Loaded notifications.
     * @param location Location associated with this result.
     */
    void onNotificationsLoaded(List<LogRecord> logRecords,
                               List<CampaignNotification> notifications,
                               LocationWithAccuracy location);

    /**
     * @return true if this listener won't do anything
     */
    boolean isEmpty();
}
