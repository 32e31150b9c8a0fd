package com.calravik.retail.android.internal.location;

/**
 * Receives diagnostic events and messages.
 */
public interface Diagnostics {
    void report(DiagnosticEvent event);

    /**
     * Logs a diagnostic message.
     */
    void logMessage(String msg);
}
