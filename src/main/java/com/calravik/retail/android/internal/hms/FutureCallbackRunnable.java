/*
 * Runnable that hands a stored future to a stored consumer, used as a future listener so the
 * consumer sees the future only after it completes.
 */
package com.calravik.retail.android.internal.hms;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.internal.support.Consumer;

public class FutureCallbackRunnable implements Runnable {
    public final Consumer callback;
    public final ListenableFuture future;

    /**
     * The taskRunner argument is accepted but not stored.
     */
    public FutureCallbackRunnable(HmsTaskRunner taskRunner, Consumer callback, ListenableFuture future) {
        this.callback = callback;
        this.future = future;
    }

    @Override
    public void run() {
        callback.accept(future);
    }
}
