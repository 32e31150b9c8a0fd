package com.calravik.retail.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.support.Logger;

/**
 * Delivers an intent straight to a receiver instance on the thread it is posted to, then ends the
 * tracker hold that the poster began under the same tag.
 */
public final class ReceiverRunnable implements Runnable {

    public final BroadcastReceiver receiver;
    public final Context context;
    public final Intent intent;
    public final OperationTracker tracker;
    public final String tag;

    /**
     * tag must match the one the poster used for begin, because end pairs holds by tag.
     */
    public ReceiverRunnable(BroadcastReceiver receiver, Context context, Intent intent, OperationTracker tracker, String tag) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
        this.tracker = tracker;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            receiver.onReceive(context, intent);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the thread running this keeps working.
            Logger.logException(context, tag, "Unhandled exception in receiver " + receiver.getClass().getName(), e);
        } finally {
            // The tracker may be null; the poster then began no hold either.
            if (tracker != null) {
                // Placed in finally so the hold ends even when the receiver throws. A missed end
                // would keep the wake lock held.
                tracker.end(tag);
            }
        }
    }
}
