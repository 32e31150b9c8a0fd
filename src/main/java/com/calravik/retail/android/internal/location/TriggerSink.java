package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.TriggerListener;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.UUID;

/**
 * Receives location, region and event notifications from triggers.
 */
public interface TriggerSink {
    void notifyLocation(TriggerListener listener);
    /**
     * The trigger is passed along so logs can name the source of the region change.
     */
    void notifyRegions(Collection<UUID> regions, OperationTracker dispatcher, Option<PlotContext> trigger);
    void notifyEvent(OperationTracker dispatcher);
}
