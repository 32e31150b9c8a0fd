/*
 * Wraps a callback and a ListenableFuture as a Runnable so the pair can be scheduled on an
 * executor. The callback receives the future itself, not its value, and must read the result from
 * it.
 */
package com.calravik.retail.android.internal.background;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.support.Consumer;

// Passes the future to the callback when run.

public class ListenableFutureRunnable implements Runnable {
    public final Consumer callback;
    public final ListenableFuture future;

    public ListenableFutureRunnable(GoogleTaskRunner taskRunner, Consumer callback, ListenableFuture future) {
        super();
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        //noinspection unchecked
        callback.accept(future);
    }
}
