/*
 * Contract for a monitoring source that can update or remove its registration under an operation
 * tracker and an optional log context, and that reports to a Marker.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.util.Option;

public interface MonitoringCallback {
    void updateRegistration(OperationTracker tracker, Option<PlotContext> context);
    void setListener(Marker marker);
    void unregister(OperationTracker tracker, Option<PlotContext> context);
}
