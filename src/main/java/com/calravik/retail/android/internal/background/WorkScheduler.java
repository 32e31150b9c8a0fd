/*
 * Schedules the library's background work with WorkManager and dispatches it when it runs. start
 * enqueues three periodic jobs, setRetryScheduled and scheduleDwellCheck enqueue or cancel
 * one-time jobs, and every request is tagged "plotwork" so that stop cancels them together. Each
 * enqueue or cancel returns an Operation whose result observeOperation checks, logging any failure
 * either on the calling thread or from a listener, depending on taskRunner.synchronous.
 * handleIntent takes a work-trigger intent carrying a work name, wraps the run in a tracking
 * context and calls the matching callback; the initialize action re-runs start.
 */
package com.calravik.retail.android.internal.background;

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
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class WorkScheduler extends TriggerController implements IntentHandler {

    public final Context context;
    public final Formatter settings;
    public final NotificationLookup contextRegistry;
    public final GoogleTaskRunner taskRunner;

    public WorkScheduler(Context context, Formatter settings, NotificationLookup contextRegistry, GoogleTaskRunner taskRunner) {
        this.context = context;
        this.settings = settings;
        this.contextRegistry = contextRegistry;
        this.taskRunner = taskRunner;
    }

    @Override
    public void setRetryScheduled(boolean enable) {
        // Disabling cancels only the unique retry job. A failure to reach WorkManager or to cancel
        // is logged and not thrown.
        if(!enable) {
            try {
                WorkManager workManager = WorkManager.getInstance(context);
                Operation operation = workManager.cancelUniqueWork("Plot-Retry-Dataupdate");
                observeOperation(operation, "Plot-Retry-Dataupdate");
            } catch (Exception e) {
                Logger.logException(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
            }
        } else {
            // The delay is in seconds. An unset count gives 0, so the retry runs as soon as a
            // network is connected; a count of 3 gives 180 s.
            int failureCount = ((SettingsRepository) settings).getInt("PLOT_NOTIFICATION_FAILURE_COUNT").getOrElse(0);
            int initialDelay = failureCount * 60; // wait an initial delay of 1min for every failure
            WorkManager workManager = WorkManager.getInstance(context);
            // Because enqueueOneTimeWork uses REPLACE, a new retry request discards any pending
            // one and restarts its delay.
            enqueueOneTimeWork(workManager, initialDelay, NetworkType.CONNECTED, "Plot-Retry-Dataupdate");
        }
    }

    @Override
    public void stop() {
        // cancel all the work
        WorkManager workManager = WorkManager.getInstance(context);
        // This works because every request built in this class carries this tag; work without the
        // tag is left alone.
        workManager.cancelAllWorkByTag("plotwork");
    }

    /**
     * Schedules background tasks of the following types:
     *
     * - An unmetered dataupdate that runs at 3 hour intervals while charging
     * - A fallback dataupdate that runs at 8 hour intervals, and requires any network connection
     * - A refresh task that runs every hour
     */
    @Override
    public void start() {

        // Create work
        WorkManager workManager = WorkManager.getInstance(context);
        // Intervals and flex are in seconds: 10800 s with a 1800 s flex lets each run fall in the
        // last 30 minutes of its 3-hour period. The refresh job uses 3600 s with a 600 s flex.
        enqueuePeriodicWork(workManager, 3*60*60, 30*60, NetworkType.UNMETERED, true, "Plot-Efficient-Dataupdate");
        enqueuePeriodicWork(workManager, 8*60*60, 30*60, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
        enqueuePeriodicWork(workManager, 60*60, 10*60, NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
    }

    /**
     * Schedules a single dwell check after the given delay in seconds, or cancels it when the delay is not positive
     */
    @Override
    public void scheduleDwellCheck(long delay) {

        // Zero or a negative delay cancels the pending check. For example, 300 enqueues a check
        // that runs no sooner than 300 s later, replacing any pending one.
        if(delay <= 0) {
            try {
                WorkManager workManager = WorkManager.getInstance(context);
                Operation operation = workManager.cancelUniqueWork("Plot-Dwell-Check");
                observeOperation(operation, "Plot-Dwell-Check");
            } catch (Exception e) {
                Logger.logException(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
            }
        }
        else {
            // Create the work
            WorkManager workManager = WorkManager.getInstance(context);
            enqueueOneTimeWork(workManager, delay, NetworkType.NOT_REQUIRED, "Plot-Dwell-Check");
        }
    }


    /**
     * Builds a unique one-time PlotWorker request. The delay is in seconds, and workName serves
     * both as the unique name and as the input value under "work-name".
     */
    public final void enqueueOneTimeWork(WorkManager workManager, long initialDelaySeconds, NetworkType networkType, String workName) {

        // One time work
        OneTimeWorkRequest.Builder worker = new OneTimeWorkRequest.Builder(PlotWorker.class);

        // Add constraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(false)
                .build();
        // Charging is never required for one-time work; only the given network type is
        // constrained.
        worker.setConstraints(constraints);

        // Initial delay
        worker.setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS);

        // Tag, to bulk cancel all plot work
        worker.addTag("plotwork");

        // Create input data
        Data.Builder data = new Data.Builder();
        data.putString("work-name", workName);
        worker.setInputData(data.build());

        // Enqueue the work
        Operation operation = workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, worker.build());
        observeOperation(operation, workName);
    }

    /**
     * Builds a unique periodic PlotWorker request with interval and flex in seconds. KEEP leaves
     * an already scheduled job of the same name in place, so calling this again does not reset its
     * period.
     */
    public final void enqueuePeriodicWork(WorkManager workManager, long intervalSeconds, long flexSeconds, NetworkType networkType, boolean requiresCharging, String workName) {

        // Periodic work
        PeriodicWorkRequest.Builder worker = new PeriodicWorkRequest.Builder(PlotWorker.class, intervalSeconds, TimeUnit.SECONDS, flexSeconds, TimeUnit.SECONDS);

        // Minimum constraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(requiresCharging)
                .build();
        worker.setConstraints(constraints);

        // Tag, to bulk cancel all plot work
        worker.addTag("plotwork");

        // Create input data
        Data.Builder data = new Data.Builder();
        data.putString("work-name", workName);
        worker.setInputData(data.build());

        // Enqueue the work
        Operation operation = workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, worker.build());
        observeOperation(operation, workName);
    }


    /**
     * Checks that a WorkManager operation succeeded. The listener calls get on the future, so a
     * failure surfaces as an exception and is logged together with the work name.
     */
    public final void observeOperation(Operation operation, final String tag) {
        GoogleTaskRunner runner = taskRunner;
        ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        Consumer<ListenableFuture<Operation.State.SUCCESS>> listener = new Consumer<ListenableFuture<Operation.State.SUCCESS>>() {
            @Override
            public void accept(ListenableFuture<Operation.State.SUCCESS> state) {
                try {
                    state.get();
                } catch (Exception e) {
                    Logger.logException(context, "AndroidXWorkScheduler", "Failed to register for: "  + tag, e);
                }
            }
        };
        // In synchronous mode the result is awaited here. The finally block passes it to the
        // listener even when get threw, so the failure is still logged before returning.
        if (runner.synchronous) {
            // Wait for the result on the current thread, then report it
            try {
                result.get();
            } catch (Exception e) {
                return;
            } finally {
                listener.accept(result);
            }
        } else {
            // Otherwise the listener runs once the future completes, through an executor built
            // from the runner, and this call returns without waiting.
            result.addListener(new ListenableFutureRunnable(runner, listener, result), new PlotTaskExecutor(runner));
        }
    }

    // Handling work triggers

    @Override
    public Collection<String> getActions() {
        // Both actions are routed to handleIntent below.
        return Arrays.asList("com.calravik.work-trigger", "com.calravik.work-initialize");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        if ("com.calravik.work-trigger".equals(intent.getAction())) {
            // The name is compared against the unique work names used when enqueuing. A dwell
            // check runs the same refresh callback as the hourly refresh job. An unknown or
            // missing name runs no callback but still creates and releases a context.
            String workName = intent.getStringExtra("extra-work-name");
            // Every path through this branch reaches release, so each context is released unless a
            // callback throws.
            Option<PlotContext> snapshot = contextRegistry.createContext(TriggerSource.TRIGGER_JOB, WorkScheduler.class);

            Logger.log(context, snapshot, "AndroidXWorkScheduler", "Starting in background for task: %s", workName);

            // Update failure count
            if("Plot-Retry-Dataupdate".equals(workName)) {
                // Each retry run adds one to the count, which lengthens the next retry delay set
                // in setRetryScheduled.
                int failureCount = ((SettingsRepository) settings).getInt("PLOT_NOTIFICATION_FAILURE_COUNT").getOrElse(0);
                ((SettingsRepository) settings).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", failureCount + 1);
            }

            // All three data-update jobs, including the retry, run the same data-update callback.
            if("Plot-Efficient-Dataupdate".equals(workName) || "Plot-Fallback-Dataupdate".equals(workName) || "Plot-Retry-Dataupdate".equals(workName)) {
                // Handle dataupdate trigger
                callback.onDataUpdateJob(tracker, snapshot);
                // Under KEEP, this schedules the 8-hour fallback only when no pending work of that
                // name exists.
                enqueuePeriodicWork(WorkManager.getInstance(context), 8*60*60, 30*60, NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
            }
            else if("Plot-Refresh".equals(workName)) {
                // Refresh task
                callback.onRefreshJob(tracker, snapshot);
            }
            else if("Plot-Dwell-Check".equals(workName)) {
                // Dwell check
                callback.onRefreshJob(tracker, snapshot);
            }

            contextRegistry.release(snapshot);

        } else if ("com.calravik.work-initialize".equals(intent.getAction())) {
            // Re-running start leaves jobs that are already scheduled unchanged, because the
            // periodic work uses KEEP.
            start();
        }
    }
}
