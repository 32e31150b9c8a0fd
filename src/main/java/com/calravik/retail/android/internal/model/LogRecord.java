/*
 * Pairs a notification with the LogMessage explaining its outcome; both fields stay reassignable.
 */
package com.calravik.retail.android.internal.model;

public class LogRecord {
    public CampaignNotification notification;
    public LogMessage message;

    public LogRecord(CampaignNotification notification, LogMessage message) {
        this.notification = notification;
        this.message = message;
    }
}
