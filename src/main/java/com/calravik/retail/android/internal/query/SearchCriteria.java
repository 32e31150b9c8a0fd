package com.calravik.retail.android.internal.query;

import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Date;
import java.util.List;

/**
 * What the debug console shows of the previous match run: either a message or a list of statuses,
 * together with the last location and the times of the last region checks and data updates.
 */
public final class SearchCriteria {
    /**
     * Exactly one of message and statuses is defined: the message constructor sets statuses to
     * None, and the status constructor sets message to None.
     */
    public final Option<String> message;
    public final Option<List<NotificationStatus>> statuses;
    public final Option<LocationWithAccuracy> lastLocation;

    public final Option<Date> lastGeofenceCheck;
    public final Option<Date> lastBeaconCheck;
    public final Option<Date> lastExternalRegionCheck;
    public final Option<Date> lastFullUpdate;
    public final Option<Date> lastQuickUpdate;

    /**
     * Shows a single message. The message is wrapped in Some as given, so a null message still
     * counts as defined.
     */
    public SearchCriteria(String message, Option<LocationWithAccuracy> lastLocation, Option<Date> lastGeofenceCheck, Option<Date> lastBeaconCheck,
                          Option<Date> lastExternalRegionCheck, Option<Date> lastFullUpdate, Option<Date> lastQuickUpdate) {
        this.message = new Some<>(message);
        this.statuses = None.getInstance();
        this.lastLocation = lastLocation;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalRegionCheck = lastExternalRegionCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }

    /**
     * Shows statuses. Passing None for statuses leaves neither message nor statuses defined, so
     * only the location and the times remain.
     */
    public SearchCriteria(Option<List<NotificationStatus>> statuses, Option<LocationWithAccuracy> lastLocation,
                          Option<Date> lastGeofenceCheck, Option<Date> lastBeaconCheck, Option<Date> lastExternalRegionCheck, Option<Date> lastFullUpdate,
                          Option<Date> lastQuickUpdate) {
        this.message = None.getInstance();
        this.statuses = statuses;
        this.lastLocation = lastLocation;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalRegionCheck = lastExternalRegionCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }
}
