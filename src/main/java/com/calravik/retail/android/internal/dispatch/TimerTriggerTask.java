/*
 * Runs one timer-driven match update. It opens a tracked operation from the service's wake-lock
 * factory, creates a foreground-triggered context and passes both to the service's match listener.
 * In finally it ends the operation and releases the context, even when update throws.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.Option;

public class TimerTriggerTask implements Runnable {
    public final SettingsService service;

    public TimerTriggerTask(SettingsService service) {
        this.service = service;
    }

    @Override
    public void run() {
        OperationTracker tracker = ((WakeLockFactory) service.wakeLockFactory).newLock("SettingsService_createTimerAction");
        final Option<PlotContext> foreground = service.contextRegistry.createContext(TriggerSource.TRIGGER_FOREGROUND, TimerTriggerTask.class);

        try {
            service.matchListener.update(tracker, foreground);
        } finally {
            tracker.end("SettingsService_createTimerAction");
            // Releasing lowers this context's usage count and may remove it, which in turn runs
            // ContextRegistry's sweep of expired contexts.
            service.contextRegistry.release(foreground);
        }
    }
}
