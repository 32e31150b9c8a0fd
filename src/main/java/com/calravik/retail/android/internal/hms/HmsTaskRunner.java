/*
 * Passes the outcome of an HMS Task to a consumer, either by blocking the calling thread or by
 * queueing the consumer on the database thread once the task completes. The synchronous flag picks
 * the mode and is read on each call; AndroidXWorkScheduler.observeOperation reads the same flag.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.dispatch.NamedDatabaseWork;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class HmsTaskRunner {
    // When set, task results are awaited on the calling thread.
    public boolean synchronous = false;
    public final AppConfig databaseThread;

    public HmsTaskRunner(Context context, AppConfig databaseThread) {
        PlotHelpers.requireNonNull(databaseThread);
        this.databaseThread = databaseThread;
    }

    public <T> void runWhenComplete(Task<T> task, final Consumer<Task<T>> callback) {
        // Only the callback is checked here, not the task.
        Objects.requireNonNull(callback);

        if (synchronous) {
            try {
                // When the task fails, await throws and the error is rethrown unchecked, so the
                // callback runs only on success. An interrupt restores the thread's interrupt flag
                // before rethrowing.
                Tasks.await(task);
                callback.accept(task);
            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to wait for task result", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", e);
            }
        } else {
            // Asynchronously, the callback gets the finished task whether it succeeded or failed
            // and must check that itself.
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public void onComplete(final Task<T> t) {
                    databaseThread.enqueue(new NamedDatabaseWork() {
                        @Override
                        public String key() {
                            // The key pairs this prefix with the callback's class name.
                            return "HmsDatabaseThreadRunnerAdapter:" +
                                    callback.getClass().getName();
                        }

                        @Override
                        public void execute() {
                            callback.accept(t);
                        }
                    });
                }
            });
        }
    }
}
