package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

/**
 * Monitors the geofences around the latest location and reports their events to a listener.
 */
public interface LocationTracker {

    /**
     * Sets the listener for geofence events, replacing any earlier one.
     */
    void setListener(Subscriber listener);

    /**
     * Drops the current monitoring, until the next location is found.
     */
    void clearMonitoring(OperationTracker tracker);

    /**
     * Each list is optional, so None and an empty list can be told apart.
     */
    void onLocationFound(Option<LocationWithAccuracy> location,
                         Option<List<CampaignNotification>> geofences,
                         Option<List<CampaignNotification>> expandedGeofences,
                         OperationTracker tracker);
}
