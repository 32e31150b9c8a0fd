package com.calravik.retail.android.internal.location;

/**
 * Controls when triggers fire; the callback field receives the results.
 */
public abstract class TriggerController {
    /**
     * Starts the controller.
     */
    public abstract void start();

    /**
     * Stops the controller.
     */
    public abstract void stop();

    /**
     * Schedules the dwell check.
     *
     * @param delaySeconds The delay after which the check should run; zero or less only cancels it
     */
    public abstract void scheduleDwellCheck(long delaySeconds);

    /**
     * Schedules a retry of the data update, or cancels a pending one.
     */
    public abstract void setRetryScheduled(boolean retry);

    public TriggerCallback callback;
}
