package com.calravik.retail.android.internal;

/**
 * Keeps an operation's wake lock held while work on its behalf is pending. Every begin is paired
 * with an end under the same tag; the lock is released when the last holder ends. The dispatcher
 * hands one to each IntentHandler.
 */
public interface OperationTracker {

    /**
     * Adds a holder, so the lock stays held until the matching end.
     */
    void begin(String tag);

    /**
     * Removes a holder; the last end releases the lock.
     */
    void end(String tag);

    /**
     * The index under which the lock factory finds this tracker again (the "lockIndex" extra).
     */
    int getId();
}
