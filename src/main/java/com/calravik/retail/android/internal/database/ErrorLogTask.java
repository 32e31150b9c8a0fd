/*
 * Builds an "error" event from a log level, message, domain and optional throwable, and inserts it
 * into the logger's event store when execute is called. EventLogger creates one task per error or
 * warn call and enqueues it, so the insert happens in execute rather than at the call site.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.util.Option;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;

public class ErrorLogTask implements DatabaseWork {
    public final EventLogger logger;
    public final String level;
    public final String message;
    public final String domain;
    public final Option<Throwable> exception;

    public ErrorLogTask(EventLogger logger, String level, String message, String domain, Option<Throwable> exception) {
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.domain = domain;
        this.exception = exception;
    }

    @Override
    public void execute() {
        try {
            HashMap<String, String> errorData = new HashMap<>(4);
            errorData.put("level", level);
            errorData.put("message", message);
            errorData.put("domain", domain);
            if (!exception.isEmpty()) {
                Throwable exception = this.exception.get();
                // Network exceptions, as judged by PlotHelpers, keep only getMessage; every other
                // throwable gets toString, a newline and the full stack trace.
                if (!PlotHelpers.isNetworkException(exception)) {
                    final StringWriter writer = new StringWriter();
                    writer.write(exception.toString());
                    writer.write("\n");
                    exception.printStackTrace(new PrintWriter(writer));
                    writer.flush();
                    writer.close();
                    errorData.put("exception", writer.toString());
                } else {
                    errorData.put("exception", exception.getMessage());
                }
            }
            // The cast assumes the logger's Filter is an EventStore; any other type throws
            // ClassCastException, which the catch below handles.
            Event event = new Event("error", new Date(), errorData);
        	((EventStore) logger.eventStore).insertEvent(event);
        } catch (Exception e) {
			Log.e("PLOT", "Failed to log event in DB (2)", e);
        }
    }
}
