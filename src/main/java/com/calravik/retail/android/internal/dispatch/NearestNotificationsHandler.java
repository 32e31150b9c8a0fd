/*
 * Takes one location result and answers a list-nearest-notifications request by broadcasting a
 * list. For each region type in turn (geofence, beacon, external), it loads the active
 * notification IDs and calls findNearest with the same arguments apart from the type and ID set.
 * It then appends the matches to one list using the stored small icon and accent color. The
 * tracker operation is ended on every exit through the finally block.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NearestNotificationsHandler implements LocationResultCallback {
    public final OperationTracker tracker;
    public final SentItemsReceiver handler;

    public NearestNotificationsHandler(SentItemsReceiver handler, OperationTracker tracker) {
        this.handler = handler;
        this.tracker = tracker;
    }

    @Override
    public void onLocation(Option<LocationWithAccuracy> location) {
        try {
            // With no location an empty list is still broadcast, so the requester gets a response
            // rather than nothing.
            if(location.isEmpty()) {
                this.handler.broadcastList(new ArrayList(), "com.calravik.internal.list_nearest_notifications_response");
                return;
            }

            // Missing settings fall back to 0 for both the icon and the color.
            int smallIcon = ((SettingsRepository) this.handler.settings).getInt("PLOT_SMALL_ICON").getOrElse(0);
            int accentColor = ((SettingsRepository) this.handler.settings).getInt("PLOT_ACCENT_COLOR").getOrElse(0);
            Set<String> geofenceIds = ((NotificationRegionStore) this.handler.regionStore).loadActiveNotifications(RegionType.GEOFENCE);
            List geofenceNotifications = this.handler.notificationStore.findNearest(location.get(), 100, true, RegionType.GEOFENCE, geofenceIds, PlotHelpers.createNotificationsLoader(this.handler.context, this.tracker));
            Set beaconIds = ((NotificationRegionStore) this.handler.regionStore).loadActiveNotifications(RegionType.BEACON);
            List beaconNotifications = this.handler.notificationStore.findNearest(location.get(), 100, true, RegionType.BEACON, beaconIds, PlotHelpers.createNotificationsLoader(this.handler.context, this.tracker));
            Set externalIds = ((NotificationRegionStore) this.handler.regionStore).loadActiveNotifications(RegionType.EXTERNAL);
            List externalNotifications = this.handler.notificationStore.findNearest(location.get(), 100, true, RegionType.EXTERNAL, externalIds, PlotHelpers.createNotificationsLoader(this.handler.context, this.tracker));
            // Presized to the combined count; for example 3 geofence, 2 beacon and 0 external
            // matches give capacity 5.
            ArrayList results = new ArrayList(geofenceNotifications.size() + beaconNotifications.size() + externalNotifications.size());
            // Append order fixes broadcast order: geofence matches first, then beacon, then
            // external.
            SentItemsReceiver.appendResults(this.handler, geofenceNotifications, results, smallIcon, accentColor);
            SentItemsReceiver.appendResults(this.handler, beaconNotifications, results, smallIcon, accentColor);
            SentItemsReceiver.appendResults(this.handler, externalNotifications, results, smallIcon, accentColor);
            this.handler.broadcastList(results, "com.calravik.internal.list_nearest_notifications_response");
        } finally {
            // Runs even if a store call throws, so the BasicTriggerInformation operation is not
            // left open.
            this.tracker.end("BasicTriggerInformation");
        }

    }
}
