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
     * Schedules a trigger.
     *
     * @param triggerTimeMillis The time after which the trigger should fire
     */
    public abstract void schedule(long triggerTimeMillis);

    /**
     * Turns triggering on or off without start or stop.
     */
    public abstract void setEnabled(boolean enabled);

    public TriggerCallback callback;
}
