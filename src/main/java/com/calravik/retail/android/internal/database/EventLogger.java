package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

/**
 * Logger that queues error and warning records for storage in the database instead of writing them
 * on the calling thread.
 */
public class EventLogger implements Logger {

    public final Filter store;
    public final Clock executor;
    public final AppConfig sink;

    public EventLogger(Filter store, AppConfig sink, Clock executor) {
        this.store = store;
        this.executor = executor;
        this.sink = sink;
    }

    @Override
    public void error(String domain, String message, Option<Throwable> exception) {
        try {
            ((DatabaseThreadRunner) sink).enqueue(new ErrorLogTask(this, "ERROR", message, domain, exception));
		} catch (Exception e) {
			Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }

    @Override
    public void warn(String domain, String message, Option<Throwable> exception) {
        try {
            ((DatabaseThreadRunner) sink).enqueue(new ErrorLogTask(this, "WARN", message, domain, exception));
		} catch (Exception e) {
			Log.e("PLOT", "Failed to log event in DB (1)", e);
        }
    }

    /**
     * Debug messages are dropped on purpose; nothing is queued or stored.
     */
    @Override
    public void debug(String domain, String message, Option<Throwable> exception) {
    }

}
