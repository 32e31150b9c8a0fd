/*
 * Runs Google Play services API calls after confirming the API is available, then hands each
 * resulting Task to a callback. runApiTask turns an unavailable API or a throwing call into a
 * failed Task. deliverResult then does one of two things. It either blocks until the Task finishes
 * and calls back on the current thread, or waits for completion and enqueues the callback on the
 * database queue, so the callback runs there rather than on the completion thread.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.HasApiKey;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.NamedDatabaseWork;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Transformer;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class GoogleTaskRunner {
    public final Context context;
    /**
     * The queue that receives callback work in asynchronous mode. PlotTaskExecutor also enqueues
     * its work through it.
     */
    public final AppConfig databaseThread;
    // When set, task results are awaited and delivered on the calling thread.
    public boolean synchronous = false;

    public GoogleTaskRunner(Context context, AppConfig databaseThread) {
        PlotHelpers.requireNonNull(databaseThread);
        this.context = context;
        this.databaseThread = databaseThread;
    }

    // Delivers the task result to the callback, either directly or through the database queue.
    public <T> void deliverResult(Task<T> task, final Consumer<Task<T>> callback) {
        Objects.requireNonNull(callback);
        // The flag is read on each delivery, not when the API call was started.
        if (synchronous) {
            try {
                // Tasks.await throws ExecutionException for a failed Task. In synchronous mode the
                // callback therefore sees only successful Tasks, and failures surface as a
                // RuntimeException.
                Tasks.await(task);
                callback.accept(task);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to wait for task result", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers up the stack can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", e);
            }
        } else {
            // Dispatch the completed task to the database queue
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public void onComplete(final Task<T> task) {
                    databaseThread.enqueue(new NamedDatabaseWork() {
                        @Override
                        public String key() {
                            // The key comes from the callback's class, so every callback of the
                            // same class shares one key.
                            return "GoogleDatabaseThreadRunnerAdapter:" + callback.getClass().getName();
                        }

                        @Override
                        public void execute() {
                            callback.accept(task);
                        }
                    });
                }
            });
        }
    }

    // Runs an API task once the API is available and delivers its result to the callback.
    public <A extends HasApiKey<?>, T> void runApiTask(final A api, final Transformer<A, Task<T>> transformer,
                                             final Consumer<Task<T>> callback) {
        GoogleApiAvailability.getInstance().checkApiAvailability(api).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> availabilityTask) {
                Task<T> taskResult;
                try {
                    if (availabilityTask.isSuccessful()) {
                        // Exceptions thrown by the transformer are caught below, logged and
                        // converted into a failed Task.
                        taskResult = transformer.apply(api);
                    } else {
                        Exception exception = availabilityTask.getException();
                        // A failure without an exception is replaced by an IllegalStateException,
                        // so the resulting Task still carries a cause.
                        taskResult = (exception != null)
                            ? Tasks.<T>forException(exception)
                            : Tasks.<T>forException(new IllegalStateException("Unexpected failure"));
                    }
                } catch (Exception e) {
                    Logger.log(context, "GoogleThreadRunner", "Failed to run API task", e);
                    taskResult = Tasks.forException(e);
                }
                deliverResult(taskResult, callback);
            }
        });
    }
}
