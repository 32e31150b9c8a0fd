package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.TriggerData;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class RegionTriggerCallback implements LocationCallback2 {

    public final ExternalRegionHandler matcher;
    public final TriggerData region;
    public final OperationTracker monitorContext;
    public final Option callbackOption;

    public RegionTriggerCallback(ExternalRegionHandler matcher,
                                 TriggerData region,
                                 OperationTracker monitorContext,
                                 Option callbackOption) {
        this.matcher = matcher;
        this.region = region;
        this.monitorContext = monitorContext;
        this.callbackOption = callbackOption;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            // With a location, regions are matched first so the offer below sees fresh state.
            if (location.isDefined()) {
                ExternalRegionHandler.loadNotifications(matcher, location.get());

                matcher.offerNotifications(region, monitorContext, callbackOption);
            } else if (matcher.isRecentlyChecked(false)) {
                matcher.offerNotifications(region, monitorContext, callbackOption);
            } else if (region.triggerOnExit) {
                ExternalRegionHandler.loadAllNotifications(matcher);

                matcher.offerNotifications(region, monitorContext, callbackOption);
            } else {
                Logger.log(matcher.context, callbackOption, "ExternalRegion",
                        "Failed to check for external region trigger: current location unknown");
            }
        } finally {
            matcher.notificationSource.release(callbackOption);
            monitorContext.end("ExternalRegion");
        }
    }
}
