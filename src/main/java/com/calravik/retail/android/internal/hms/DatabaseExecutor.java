/*
 * Adapts the task runner's database thread to the Executor interface, so each submitted runnable
 * runs later as queued database work.
 */
package com.calravik.retail.android.internal.hms;

import com.calravik.retail.android.internal.dispatch.NamedDatabaseWork;

import java.util.concurrent.Executor;

public class DatabaseExecutor implements Executor {
    public final HmsTaskRunner taskRunner;
    public DatabaseExecutor(HmsTaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void execute(final Runnable command) {
        taskRunner.databaseThread.enqueue(new NamedDatabaseWork() {
            @Override
            public String key() {
                // The key is built from the runnable's class, for example "Executor:" followed by
                // the class name of a FutureCallbackRunnable.
                return "Executor:" + command.getClass().getName();
            }

            @Override
            public void execute() {
                command.run();
            }
        });
    }
}
