package com.calravik.retail.android;

/**
 * Whether the device entered or left the regions of an external trigger.
 */
public enum TriggerType {
    ENTER,
    /**
     * In PlotTargetImpl.recordTrigger, EXIT also sets the last TriggerData argument to true.
     */
    EXIT
}
