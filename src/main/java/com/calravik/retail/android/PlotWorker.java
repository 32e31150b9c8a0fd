/*
 * Runs one scheduled job by turning the worker's "work-name" input into an explicit
 * PlotBroadcastHandler intent and passing it to the shared broadcast dispatch.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;

public final class PlotWorker extends Worker {
    public PlotWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            // A missing input gives null, which is still put on the intent.
            String identifier = getInputData().getString("work-name");
            Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(), PlotBroadcastHandler.class);
            intent.putExtra("extra-work-name", identifier);
            PlotHelpers.handleBroadcastIntent("TaskService", getApplicationContext(), intent);

            // Success is reported once dispatch returns; any exception is logged and reported as
            // failure, which WorkManager does not retry.
            return Result.success();
        } catch (Exception e) {
            Logger.logException(getApplicationContext(), "TaskService", "Failed to run scheduled task", e);

            return Result.failure();
        }
    }
}
