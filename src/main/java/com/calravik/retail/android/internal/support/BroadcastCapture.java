/*
 * Sends a broadcast and blocks a background thread until a reply broadcast carrying a parcelable
 * list arrives, or ten seconds pass. await registers this receiver for the action, sends the
 * intent while holding the lock, and waits on the condition. onReceive stores the list in result
 * under the same lock and signals. The receiver is unregistered before result is read, and a
 * missing reply yields an empty list.
 */
package com.calravik.retail.android.internal.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BroadcastCapture extends BroadcastReceiver {

    public final Context context;
    public final Lock lock = new ReentrantLock();
    public final Condition condition = lock.newCondition();
    public final String action;
    public final Intent intent;
    public volatile List<Parcelable> result = null;

    public BroadcastCapture(
            final Context context,
            final String action,
            final Intent intent) {
        this.context = context;
        this.action = action;
        this.intent = intent;
    }

    public Object await() {
        // Refuses the main thread: the wait would block it, and onReceive, which runs on the main
        // looper for a receiver registered without a handler, could never run.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
        }
        final IntentFilter filter = new IntentFilter(action);
        context.registerReceiver(this, filter);
        // The lock is held before sending, so a reply cannot signal before the wait starts; await
        // releases the lock while waiting.
        lock.lock();
        try {
            context.sendBroadcast(intent);
            // The timed wait's boolean result is ignored; a timeout shows only as result still
            // being null.
            condition.await(10, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            // Restores the interrupt flag, then falls through to unregister and return whatever
            // was captured.
            Thread.currentThread().interrupt();
        } finally {
            lock.unlock();
        }
        context.unregisterReceiver(this);
        final List<Parcelable> captured = result;
        if (captured != null) {
            return captured;
        }
        return Collections.emptyList();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        lock.lock();
        try {
            // Lets the extras unparcel with this library's class loader.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            // A missing extra gives null, which await turns into an empty list.
            result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (final Exception e) {
            Logger.logException(
                    context,
                    "CaptureReceiver",
                    "Unhandled exception",
                    e);
        } finally {
            lock.unlock();
        }
    }
}
