package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.util.Option;

/**
 * Receives trigger, marker and dismissal events from a monitoring source.
 */
public interface MonitoringCallback {
    void onTriggered(OperationTracker tracker, Option<PlotContext> context);
    void onMarker(Marker marker);
    void onDismissed(OperationTracker tracker, Option<PlotContext> context);
}
