package com.calravik.retail.android.internal.model;

/**
 * Pairs one LogMessage with the notification it explains.
 */
public class LogRecord {
    public Notification2 context;
    public LogMessage message;

    public LogRecord(Notification2 context, LogMessage message) {
        this.context = context;
        this.message = message;
    }
}
