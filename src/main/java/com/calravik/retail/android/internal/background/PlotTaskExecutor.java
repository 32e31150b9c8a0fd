/*
 * Adapts the task runner's database queue to the Executor interface. Each Runnable becomes a
 * database work item keyed by Executor: plus the runnable's class name, and it runs when the queue
 * executes that item.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.dispatch.NamedDatabaseWork;

import java.util.concurrent.Executor;

public class PlotTaskExecutor implements Executor {

    public final GoogleTaskRunner taskRunner;

    public PlotTaskExecutor(GoogleTaskRunner taskRunner) {
        this.taskRunner = taskRunner;
    }

    @Override
    public void execute(final Runnable runnable) {
        taskRunner.databaseThread.enqueue(new NamedDatabaseWork() {
            @Override
            public String key() {
                return "Executor:" + runnable.getClass().getName();
            }

            @Override
            public void execute() {
                runnable.run();
            }
        });
    }
}
