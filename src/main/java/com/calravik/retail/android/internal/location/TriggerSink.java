package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.TriggerListener;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.UUID;

/**
 * Monitors beacon regions in the background and reports found and lost beacons to its listener.
 */
public interface TriggerSink {
    void setListener(TriggerListener listener);
    /**
     * Replaces the monitored regions with the given beacon UUIDs. The trigger is passed along so
     * logs can name the source of the region change.
     */
    void monitorRegions(Collection<UUID> regions, OperationTracker tracker, Option<PlotContext> trigger);
    void stopMonitoring(OperationTracker tracker);
}
