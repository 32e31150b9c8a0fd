/*
 * Schedules background data-update, refresh and dwell-check runs through WorkManager and handles
 * the intents those runs raise. start enqueues three unique periodic works; setRetryScheduled and
 * scheduleDwellCheck enqueue or cancel one-time works. Every request runs PlotWorker, carries its
 * unique name as input data and has the "plotwork" tag, so stop can cancel them together. Each
 * enqueue or cancel operation passes through observeOperation, which waits for the result inline
 * or on the database thread and logs any failure. handleIntent reads the work name from a trigger
 * intent, counts retries in settings, dispatches to the controller callback and keeps the fallback
 * work scheduled.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the trigger controller and also as the intent handler for the trigger and initialize
 * actions listed in getActions.
 */
public class AndroidXWorkScheduler extends TriggerController implements IntentHandler {
    public final Context context;
    /**
     * Read as a SettingsRepository to get and store the retry failure count.
     */
    public final Formatter settings;
    /**
     * Creates a PlotContext for each triggered run and releases it once the run has been
     * dispatched.
     */
    public final NotificationLookup contextRegistry;
    /**
     * Its synchronous flag decides whether observeOperation blocks the caller or listens on the
     * database thread.
     */
    public final HmsTaskRunner taskRunner;

    public AndroidXWorkScheduler(Context context, Formatter settings, NotificationLookup contextRegistry, HmsTaskRunner taskRunner) {
        this.context = context;
        this.settings = settings;
        this.contextRegistry = contextRegistry;
        this.taskRunner = taskRunner;
    }

    @Override
    public void setRetryScheduled(boolean enabled) {
        // Disabling cancels the unique retry work, and a failure to cancel is only logged, never
        // thrown.
        if (!enabled) {
            try {
                observeOperation(
                    WorkManager.getInstance(context)
                            .cancelUniqueWork(RETRY_TASK),
                        RETRY_TASK);
            } catch (Exception e) {
                Logger.logError(context,
                        "AndroidXWorkScheduler",
                        "Failed to cancel task",
                        e);
            }
        } else {
            // The backoff grows linearly: with no stored count it is 0, so the retry is due at
            // once; after 3 failures it is 60 * 3 = 180 seconds. REPLACE in enqueueOneTimeWork
            // restarts the delay from now.
            int numFailures = ((SettingsRepository) settings).getInt(NOTIFICATION_FAILURE_COUNT).getOrElse(0);
            int backOffSeconds = 60 * numFailures;
            enqueueOneTimeWork(
                    WorkManager.getInstance(context),
                    backOffSeconds,
                    NetworkType.CONNECTED,
                    RETRY_TASK);
        }
    }

    @Override
    public void stop() {
        // Matches every request built by enqueueOneTimeWork and enqueuePeriodicWork, since both
        // add this tag.
        WorkManager.getInstance(context).cancelAllWorkByTag("plotwork");
    }

    @Override
    public void start() {
        // Efficient runs every 10800 s (3 h) with a 1800 s flex, on an unmetered network and only
        // while charging; fallback runs every 8 h on any connection; refresh runs hourly with a
        // 600 s flex and needs no network. KEEP leaves works that already exist untouched, so
        // calling start again does not reset their schedules.
        WorkManager manager = WorkManager.getInstance(context);
        enqueuePeriodicWork(manager,
                3 * 3600,
                1800,
                NetworkType.UNMETERED,
                true,
                EFFICIENT_TASK);
        enqueuePeriodicWork(manager,
                8 * 3600,
                1800,
                NetworkType.CONNECTED,
                false,
                FALLBACK_TASK);
        enqueuePeriodicWork(manager,
                3600,
                600,
                NetworkType.NOT_REQUIRED,
                false,
                REFRESH_TASK);
    }

    @Override
    public void scheduleDwellCheck(long delay) {
        // A delay of zero or less cancels any pending dwell check instead of scheduling one.
        if (delay <= 0) {
            try {
                observeOperation(
                        WorkManager.getInstance(context)
                                .cancelUniqueWork(STATIONARY_DWELL_TASK),
                        STATIONARY_DWELL_TASK);
            } catch (Exception e) {
                Logger.logError(context,
                        "AndroidXWorkScheduler",
                        "Failed to cancel task",
                        e);
            }
        } else {
            // The delay is read as seconds, and REPLACE means a newer call replaces a dwell check
            // that is still pending.
            enqueueOneTimeWork(
                    WorkManager.getInstance(context),
                    delay,
                    NetworkType.NOT_REQUIRED,
                    STATIONARY_DWELL_TASK);
        }
    }

    /**
     * Builds a one-time PlotWorker request that runs after the given delay once the network
     * constraint holds, and enqueues it as unique work under workName.
     */
    public final void enqueueOneTimeWork(WorkManager manager,
                                    long initialDelaySeconds,
                                    NetworkType networkType,
                                    String workName) {
        OneTimeWorkRequest.Builder requestBuilder =
                new OneTimeWorkRequest.Builder(PlotWorker.class);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(false)
                .build();
        requestBuilder.setConstraints(constraints);
        requestBuilder.setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS);
        // The shared tag lets stop cancel this request together with the periodic ones.
        requestBuilder.addTag("plotwork");
        // The worker reads this value to tell which task fired.
        Data workData = new Data.Builder()
                .putString("work-name", workName)
                .build();
        requestBuilder.setInputData(workData);
        // REPLACE cancels a pending work with the same name, so the newest delay and constraints
        // win.
        observeOperation(manager.enqueueUniqueWork(
                workName, ExistingWorkPolicy.REPLACE, requestBuilder.build()), workName);
    }

    public final void enqueuePeriodicWork(WorkManager manager,
                                     long intervalSeconds,
                                     long flexSeconds,
                                     NetworkType networkType,
                                     boolean chargingRequired,
                                     String workName) {
        // intervalSeconds and flexSeconds set the repeat interval and the flex window.
        // WorkManager enforces minimum values for both.
        PeriodicWorkRequest.Builder requestBuilder =
                new PeriodicWorkRequest.Builder(
                        PlotWorker.class,
                        intervalSeconds, TimeUnit.SECONDS,
                        flexSeconds, TimeUnit.SECONDS);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(chargingRequired)
                .build();
        requestBuilder.setConstraints(constraints);
        requestBuilder.addTag("plotwork");
        Data workData = new Data.Builder()
                .putString("work-name", workName)
                .build();
        requestBuilder.setInputData(workData);
        // KEEP drops the new request when a work with this name already exists, so the existing
        // period is not restarted.
        observeOperation(manager.enqueueUniquePeriodicWork(
                workName, ExistingPeriodicWorkPolicy.KEEP, requestBuilder.build()), workName);
    }

    /**
     * Reports whether a WorkManager enqueue or cancel succeeded, logging the work name on failure.
     * The callback calls get on the future, which throws when the operation failed.
     */
    public final void observeOperation(Operation operation, final String workName) {
        HmsTaskRunner runner = this.taskRunner;
        final ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        Consumer<ListenableFuture<Operation.State.SUCCESS>> callback = new Consumer<ListenableFuture<Operation.State.SUCCESS>>() {
            @Override
            public void accept(ListenableFuture<Operation.State.SUCCESS> future) {
                try {
                    future.get();
                } catch (Exception e) {
                    Logger.logError(context,
                            "AndroidXWorkScheduler",
                            "Failed to register for: " + workName,
                            e);
                }
            }
        };
        // In synchronous mode the finally block runs the callback whether get returned or threw,
        // so the early return in catch still gets the failure logged.
        if (runner.synchronous) {
            try {
                result.get();
            } catch (Exception e) {
                // The callback reports the failure
                return;
            } finally {
                callback.accept(result);
            }
        } else {
            // Asynchronously, the callback runs as queued database work once the operation
            // finishes.
            result.addListener(new FutureCallbackRunnable(runner, callback, result), new DatabaseExecutor(runner));
        }
    }

    @Override
    public Collection<String> getActions() {
        // These two actions are the only ones handleIntent reacts to.
        return Arrays.asList(WORK_TRIGGER, WORK_INITIALIZE);
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        // A trigger intent carries the unique work name that decides which callback runs.
        if (WORK_TRIGGER.equals(intent.getAction())) {
            String workName = intent.getStringExtra(EXTRA_WORK_NAME_DATA);
            // The context is tagged with the job trigger source and released after dispatch.
            Option<PlotContext> context = contextRegistry.createContext(TriggerSource.TRIGGER_JOB, AndroidXWorkScheduler.class);

            Logger.log(this.context, context, "AndroidXWorkScheduler", "Starting in background for task: %s", workName);

            if (RETRY_TASK.equals(workName)) {
                // Count consecutive retries; the retry delay grows with this count.
                int numFailures = ((SettingsRepository) settings).getInt(NOTIFICATION_FAILURE_COUNT).getOrElse(0);
                ((SettingsRepository) settings).putInt(NOTIFICATION_FAILURE_COUNT, numFailures + 1);
            }

            // All data-update runs, retry included, trigger the callback and ensure the 8-hour
            // fallback stays scheduled.
            if (EFFICIENT_TASK.equals(workName) || FALLBACK_TASK.equals(workName) || RETRY_TASK.equals(workName)) {
                // Re-enqueueing the fallback with KEEP leaves an existing fallback schedule as it
                // is and adds it again only if it is gone.
                callback.onDataUpdateJob(tracker, context);
                WorkManager manager = WorkManager.getInstance(this.context);
                enqueuePeriodicWork(manager,
                        8 * 3600,
                        1800,
                        NetworkType.CONNECTED,
                        false,
                        FALLBACK_TASK);
            } else if (REFRESH_TASK.equals(workName)) {
                callback.onRefreshJob(tracker, context);
            } else if (STATIONARY_DWELL_TASK.equals(workName)) {
                // A dwell check runs the same refresh callback as the hourly refresh work.
                callback.onRefreshJob(tracker, context);
            }
            contextRegistry.release(context);
        } else if (WORK_INITIALIZE.equals(intent.getAction())) {
            // Initialization re-runs start; because of KEEP, periodic works that are already
            // scheduled keep their timing.
            start();
        }
    }


    static final String WORK_TRIGGER =
            "com.calravik.work-trigger";
    static final String EXTRA_WORK_NAME_DATA =
            "extra-work-name";
    static final String WORK_INITIALIZE =
            "com.calravik.work-initialize";
    /**
     * Settings key for the retry count, read in setRetryScheduled to size the backoff and raised
     * by one on each retry run.
     */
    static final String NOTIFICATION_FAILURE_COUNT =
            "PLOT_NOTIFICATION_FAILURE_COUNT";

    // Names of unique work
    static final String EFFICIENT_TASK =
            "Plot-Efficient-Dataupdate";
    static final String FALLBACK_TASK =
            "Plot-Fallback-Dataupdate";
    static final String RETRY_TASK =
            "Plot-Retry-Dataupdate";
    static final String REFRESH_TASK =
            "Plot-Refresh";
    static final String STATIONARY_DWELL_TASK =
            "Plot-Dwell-Check";

}
