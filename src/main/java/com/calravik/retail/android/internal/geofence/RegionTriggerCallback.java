/*
 * Receives the location result for an external region trigger and decides whether the handler
 * offers notifications. With a location, notifications near it are loaded before offering. Without
 * one, the offer still goes ahead when the handler was checked recently, or for exit triggers
 * after all notifications are loaded; otherwise the failure is only logged. In every branch, a
 * finally block releases the plot context and ends the "ExternalRegion" tracker entry, even if
 * loading or offering throws.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.TriggerData;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class RegionTriggerCallback implements LocationResultCallback {

    public final ExternalRegionHandler handler;
    public final TriggerData triggerData;
    public final OperationTracker tracker;
    /**
     * A raw Option, passed unchanged to offerNotifications, logging and release.
     */
    public final Option plotContext;

    public RegionTriggerCallback(ExternalRegionHandler handler,
                                 TriggerData triggerData,
                                 OperationTracker tracker,
                                 Option plotContext) {
        this.handler = handler;
        this.triggerData = triggerData;
        this.tracker = tracker;
        this.plotContext = plotContext;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            if (location.isDefined()) {
                ExternalRegionHandler.loadNotifications(handler, location.get());

                handler.offerNotifications(triggerData, tracker, plotContext);
            } else if (handler.isRecentlyChecked(false)) {
                handler.offerNotifications(triggerData, tracker, plotContext);
            } else if (triggerData.triggerOnExit) {
                ExternalRegionHandler.loadAllNotifications(handler);

                handler.offerNotifications(triggerData, tracker, plotContext);
            } else {
                Logger.log(handler.context, plotContext, "ExternalRegion",
                        "Failed to check for external region trigger: current location unknown");
            }
        } finally {
            handler.contextRegistry.release(plotContext);
            tracker.end("ExternalRegion");
        }
    }
}
