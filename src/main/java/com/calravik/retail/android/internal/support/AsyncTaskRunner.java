/*
 * Runs an AsyncTask on the shared thread pool from Honeycomb on, so tasks can run in parallel;
 * older versions fall back to plain execute.
 */
package com.calravik.retail.android.internal.support;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskRunner {

    @SafeVarargs
    public static <Params, Progress, Result> void execute(
            final AsyncTask<Params, Progress, Result> task,
            final Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
