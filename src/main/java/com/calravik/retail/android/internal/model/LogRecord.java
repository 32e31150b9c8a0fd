package com.calravik.retail.android.internal.model;

/**
 * Pairs one LogMessage with the notification it explains.
 */
public class LogRecord {
    public Notification2 notification;
    public LogMessage message;

    public LogRecord(Notification2 notification, LogMessage message) {
        this.notification = notification;
        this.message = message;
    }
}
