/*
 * Implements Logger by wrapping each error or warn call in an ErrorLogTask and enqueuing it on
 * databaseThread, so the database write happens when that queue runs the task. The task reads
 * eventStore back through its logger reference; debug calls are discarded.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

public class EventLogger implements Logger {

    public final Filter eventStore;
    public final Clock clock;
    public final AppConfig databaseThread;

    public EventLogger(Filter eventStore, AppConfig databaseThread, Clock clock) {
        this.eventStore = eventStore;
        this.clock = clock;
        this.databaseThread = databaseThread;
    }

    @Override
    public void error(String domain, String message, Option<Throwable> exception) {
        try {
            databaseThread.enqueue(new ErrorLogTask(this, "ERROR", message, domain, exception));
		} catch (Exception e) {
			Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }

    @Override
    public void warn(String domain, String message, Option<Throwable> exception) {
        try {
            databaseThread.enqueue(new ErrorLogTask(this, "WARN", message, domain, exception));
		} catch (Exception e) {
			Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }

    /**
     * Nothing is queued or stored for debug messages.
     */
    @Override
    public void debug(String domain, String message, Option<Throwable> exception) {
    }

}
