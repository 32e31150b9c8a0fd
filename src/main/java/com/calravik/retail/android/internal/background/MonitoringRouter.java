/*
 * Routes location-tracker calls to either the Google Play geofence monitor or the Awareness
 * monitor, chosen on every call by the PLOT_USE_AWARENESS setting, which counts as false when
 * absent. Both monitors receive the same listener, so switching the setting between calls keeps
 * triggers reaching it.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Subscriber;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public class MonitoringRouter implements LocationTracker {
    public final GeofenceMonitor geofenceMonitor;
    public final AwarenessGeofenceMonitor awarenessMonitor;
    public final Formatter settings;

    public MonitoringRouter(GeofenceMonitor geofenceMonitor, AwarenessGeofenceMonitor awarenessMonitor, Formatter settings) {
        this.geofenceMonitor = geofenceMonitor;
        this.awarenessMonitor = awarenessMonitor;
        this.settings = settings;
    }

    @Override
    public void clearMonitoring(OperationTracker tracker) {
        // Only the monitor selected by the current setting is cleared.
        if (((SettingsRepository) settings).getBoolean("PLOT_USE_AWARENESS").getOrElse(Boolean.FALSE)) {
            awarenessMonitor.clearMonitoring(tracker);
        } else {
            geofenceMonitor.clearMonitoring(tracker);
        }
    }

    @Override
    public void onLocationFound(Option<LocationWithAccuracy> location, Option<List<CampaignNotification>> priorityFences, Option<List<CampaignNotification>> otherFences, OperationTracker tracker) {
        // Google Play geofences are always updated.
        // With Awareness enabled the found geofences go to the Awareness monitor instead.
        if (((SettingsRepository) settings).getBoolean("PLOT_USE_AWARENESS").getOrElse(Boolean.FALSE)) {
            // Clearing the Google Play fences first leaves Awareness as the single active monitor.
            geofenceMonitor.clearMonitoring(tracker);
            awarenessMonitor.onLocationFound(location, priorityFences, otherFences, tracker);
        } else {
            geofenceMonitor.onLocationFound(location, priorityFences, otherFences, tracker);
        }
    }

    @Override
    public void setListener(Subscriber listener) {
        // Assigned on both monitors so either one can deliver triggers after the setting changes.
        geofenceMonitor.listener = listener;
        awarenessMonitor.listener = listener;
    }
}
