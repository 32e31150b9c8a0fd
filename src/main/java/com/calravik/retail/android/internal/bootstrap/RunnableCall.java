/*
 * Wraps a Runnable as a PendingCall so it runs in queue order with recorded commands; the target
 * passed to invoke is ignored.
 */
package com.calravik.retail.android.internal.bootstrap;

public class RunnableCall implements DeferredPlotTarget.PendingCall {

    public final Runnable runnable;

    public RunnableCall(DeferredPlotTarget target, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void invoke(PlotTarget plotTarget) {
        runnable.run();
    }
}
