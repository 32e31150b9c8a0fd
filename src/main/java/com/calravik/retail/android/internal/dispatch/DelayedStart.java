package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.platform.ServiceEnabledStore;

/**
 * A repeating check. Each run queues a new run five seconds later, then runs the action only if
 * the service-enabled setting is true. A missing setting counts as false.
 */
public class DelayedStart implements DatabaseWork {
    public final EmulatorTestingController service;
    public final Runnable action;

    public DelayedStart(EmulatorTestingController service, Runnable action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void execute() {
        EmulatorTestingController service = this.service;
        Runnable action = this.action;
        // schedules itself again, so the check repeats every five seconds
        ((DatabaseThreadRunner) service.scheduler).enqueueDelayed(new DelayedStart(service, action), 5000);
        // Rescheduling comes first, so the loop keeps going while the setting is false and even if
        // the action throws.
        boolean isActive = (Boolean) ((ServiceEnabledStore) this.service.settings).getServiceEnabled().getOrElse(Boolean.FALSE);
        if(isActive) {
            this.action.run();
        }
    }
}
