/*
 * A Runnable that, when run, hands the stored AsyncTask to AsyncTaskRunner.execute with an empty
 * argument array. It then asks the handler to drop any pending callbacks equal to the looper's
 * thread object.
 */
package com.calravik.retail.android.internal.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calravik.retail.android.internal.support.AsyncTaskRunner;

public class TimeoutRunnable implements Runnable {
    public final AsyncTask task;
    public final Handler handler;
    public final Looper looper;

    public TimeoutRunnable(HttpClient httpClient,
                    AsyncTask task,
                    Handler handler,
                    Looper looper) {
        this.task = task;
        this.handler = handler;
        this.looper = looper;
    }

    @Override
    public void run() {
        AsyncTaskRunner.execute(task, new Void[0]);
        handler.removeCallbacks(looper.getThread());
    }
}
