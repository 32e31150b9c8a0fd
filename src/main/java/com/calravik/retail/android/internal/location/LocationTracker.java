package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.Notification2;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

/**
 * Tracks locations and notifications reported to triggers.
 */
public interface LocationTracker {

    /**
     * Adds a subscriber for tracked results.
     */
    void subscribe(Subscriber subscriber);

    void onTrigger(OperationTracker dispatcher);

    /**
     * Each list is optional, so None and an empty list can be told apart.
     */
    void onLocationFound(Option<LocationWithAccuracy> location,
                         Option<List<Notification2>> notifications,
                         Option<List<Notification2>> notificationsFromBeaconLocations,
                         OperationTracker dispatcher);
}
