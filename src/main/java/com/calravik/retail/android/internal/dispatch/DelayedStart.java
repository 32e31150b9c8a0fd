/*
 * Database-thread task that reruns itself every five seconds and runs the wrapped action only
 * while the stored service-enabled flag is true; a missing flag counts as false.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.platform.ServiceEnabledStore;

public class DelayedStart implements DatabaseWork {
    public final EmulatorTestingController controller;
    public final Runnable action;

    public DelayedStart(EmulatorTestingController controller, Runnable action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void execute() {
        // schedules itself again, so the check repeats every five seconds
        ((DatabaseThreadRunner) controller.databaseThread).enqueueDelayed(new DelayedStart(controller, action), 5000);
        // The next run is queued before this check, so a false flag or a throwing action does not
        // end the loop.
        boolean isActive = ((ServiceEnabledStore) this.controller.settings).getServiceEnabled().getOrElse(Boolean.FALSE);
        if(isActive) {
            this.action.run();
        }
    }
}
