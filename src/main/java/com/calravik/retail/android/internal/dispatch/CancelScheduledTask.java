package com.calravik.retail.android.internal.dispatch;

/**
 * Cancels a delayed database work item that has not run yet.
 */
public class CancelScheduledTask implements Runnable {

    public final DatabaseThreadRunner runner;
    public final DatabaseWork work;

    public CancelScheduledTask(DatabaseThreadRunner runner, DatabaseWork work) {
        this.runner = runner;
        this.work = work;
    }

    @Override
    public void run() {
        // Nothing happens if the work has already run or was never scheduled. This must run on the
        // handler thread, where the scheduled map is mutated.
        Runnable ref = runner.scheduled.remove(work);
        if (ref != null) {
            runner.handler.removeCallbacks(ref);
        }
    }
}
