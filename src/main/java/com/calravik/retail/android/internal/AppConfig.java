package com.calravik.retail.android.internal;

import com.calravik.retail.android.internal.dispatch.DatabaseWork;

/**
 * Runs work on the database thread, in the order it was queued.
 */
public interface AppConfig {

    /**
     * The work runs later, so callers that need its result have to wait for it, as getTimestamp
     * does.
     */
    void enqueue(DatabaseWork work);
}
