/*
 * Keeps a set of platform geofences around the device's location and turns their broadcast
 * transitions into trigger calls on a match service. onLocationFound builds two loaded-area
 * circles centred on the location plus one circle per candidate notification. It then calls clear
 * with an AddGeofencesCallback, which registers the new list once the old geofences are removed
 * and hands the result to a MonitorGeofencesCallback that ends the tracker entry begun here.
 * getPendingIntent caches one broadcast intent that adding shares and clearMonitoring cancels.
 * handleIntent accepts only this service's action and forwards the ids of transitioned
 * notification geofences inside a trigger context that is always released.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Subscriber;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * onLocationFound adds built Geofence objects to the same List<RegionType> as createRegion's
 * results, and both casts to GeofenceClient require the concrete subclass to be one.
 */
public abstract class AbstractGeofenceMonitoringService<RegionType> implements LocationTracker, IntentHandler {
    public final Context context;
    public final Formatter settings;
    public final Permissions permissions;
    public final String action;

    /**
     * handleIntent casts this listener to GeofenceMatchService, so any other Subscriber fails
     * there with a ClassCastException.
     */
    public Subscriber dispatcher;
    /**
     * Null until the first getPendingIntent call, and null again after clearMonitoring.
     */
    public PendingIntent pendingIntent;

    /**
     * Called twice per update, with the inner radius and big false, then the outer radius and big
     * true.
     */
    public abstract RegionType createRegion(GeoPoint location, int range, boolean big);
    /**
     * Must remove the previously registered geofences and pass the finished Task to onFinished;
     * onLocationFound and clearMonitoring both rely on this callback firing once.
     */
    public abstract void clear(Consumer<Task<Void>> onFinished);

    public AbstractGeofenceMonitoringService(Context context, Formatter settings, Permissions permissions, String action) {
        this.context = context;
        this.settings = settings;
        this.permissions = permissions;
        this.action = action;
    }

    @Override
    public final void setListener(Subscriber dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Cached after first creation, so adding, removing and clearing all use the same PendingIntent
     * until clearMonitoring() cancels it.
     */
    public PendingIntent getPendingIntent() {
        if(this.pendingIntent != null)
            return this.pendingIntent;

        // The explicit intent targets PlotBroadcastHandler with this service's action, which is
        // the only action handleIntent accepts.
        final Intent locationIntent = new Intent(action, null, this.context,
                PlotBroadcastHandler.class);

        // The location service fills in the transition, so the intent is mutable; Android 12 on
        // asks for the flag.
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, locationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

        return this.pendingIntent;
    }

    @Override
    public void onLocationFound(Option<LocationWithAccuracy> locationOption, Option<List<CampaignNotification>> sentNotifications, Option<List<CampaignNotification>> notifications, OperationTracker tracker) {
        // Any missing input returns before the tracker is begun, leaving the currently registered
        // geofences untouched.
        if(locationOption.isEmpty() || sentNotifications.isEmpty() || notifications.isEmpty())
            return;

        // Sent notifications come first and new ones follow, so truncation by subList drops new
        // notifications before sent ones.
        final ArrayList<CampaignNotification> points = new ArrayList<CampaignNotification>(sentNotifications.get());
        HashMap<String, Integer> pointTypes = new HashMap<String, Integer>();

        for(final CampaignNotification point : sentNotifications.get()) {
            pointTypes.put(point.getUniqueId(), 3);
        }
        for(final CampaignNotification point : notifications.get()) {
            // A notification present in both lists ends up with 2, because this loop runs second
            // and overwrites the 3.
            pointTypes.put(point.getUniqueId(), 2);
        }

        points.addAll(notifications.get());
        // Two slots are kept for the loaded-area regions, with a floor of 2. Example: unset gives
        // 100 - 2 = 98 notification geofences; a setting of 3 gives max(1, 2) = 2.
        final int maxGeofences = Math.max(((SettingsRepository) settings).getInt("PLOT_MAX_GEOFENCES_MONITORED").getOrElse(100) - 2, 2);
        final List<CampaignNotification> pointSubset = points.subList(0, Math.min(points.size(), maxGeofences));
        final GeoPoint location = locationOption.get();
        // The permission check comes before anything is registered or the tracker is begun, so no
        // callback runs.
        if(!permissions.hasFineLocation()) {
            Logger.log(context, None.getInstance(), "AbstractGeofenceMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
            return;
        }
        final List<RegionType> regions = new ArrayList<RegionType>();

        // Create loaded area/configured radius points.
        final double furthestPoint;
        if(pointSubset.isEmpty()) {
            furthestPoint = 100000; // If there's nothing nearby, monitor within 100km.
        } else {
            double maxDistance = 0.0;
            for(final CampaignNotification point : pointSubset) {
                final double distance = PlotHelpers.distanceToNearestLocation(location, point.location);
                if(distance > maxDistance)
                    maxDistance = distance;
            }
            // The cast truncates to whole meters, e.g. 412.9 becomes 412.0.
            furthestPoint = (int) maxDistance;
        }

        // At least 250 meters.
        final int innerRadius = Math.max(250, (int) furthestPoint);
        ((SettingsRepository) settings).putInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", innerRadius);
        final int outerRadius = Math.max(innerRadius * 3, 2000);
        // Both loaded-area regions go into the list ahead of the notification geofences, so they
        // are registered even when no notification qualifies.
        regions.add(this.createRegion(location, innerRadius, false));
        regions.add(this.createRegion(location, outerRadius, true));
        for(final CampaignNotification point : pointSubset) {
            // Each point in the subset came from one of the two mapped lists, so the lookup always
            // hits and 3 is only a fallback.
            int type = 3;
            if(pointTypes.containsKey(point.getUniqueId()))
                type = pointTypes.get(point.getUniqueId());
            // The cast assumes this service is a GeofenceClient; any other subclass
            // fails here with a ClassCastException.
            final GeofenceClient hmsService = (GeofenceClient) this;
            final Option regionOption;
            // A notification without a match range or a location gets no geofence, and a radius of
            // zero or less is logged and skipped.
            if(!point.matchRange.isEmpty() && !point.location.isEmpty()) {
                final int radius = point.matchRange.get().intValue();
                if(radius <= 0) {
                    Logger.logError(hmsService.context, "BasicHMSMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", Integer.valueOf(radius), point.getUniqueId());
                    regionOption = None.getInstance();
                } else {
                    // The geofence id is the notification's unique id, which handleIntent later
                    // passes on to the match service. It is a circle of the match range around the
                    // notification's own location, with the type from pointTypes as its
                    // conversions.
                    regionOption = new Some<>(new Geofence.Builder().setUniqueId(point.getUniqueId())
                            .setRoundArea(point.location.get().latitude, point.location.get().longitude, radius)
                            .setValidContinueTime(GeofenceClient.VALID_CONTINUE_TIME)
                            .setConversions(type).build());
                }
            } else {
                regionOption = None.getInstance();
            }
            if(regionOption.isDefined())
                regions.add((RegionType) regionOption.get());
        }

        // This entry is ended either by MonitorGeofencesCallback after the add, or by
        // AddGeofencesCallback when the removal fails.
        tracker.begin("AbstractGeofenceMonitoringService_monitorGeofences");

        final MonitorGeofencesCallback monitorGeofencesCallback = new MonitorGeofencesCallback(this, tracker, (List) regions);
        // Clearing first makes the new list replace the previous geofences rather than accumulate
        // with them.
        clear(new AddGeofencesCallback(this, (List) regions, monitorGeofencesCallback, tracker));
    }

    @Override
    public void clearMonitoring(final OperationTracker tracker) {
        tracker.begin("AbstractGeofenceMonitoringService_clear");
        clear(new Consumer<Task<Void>>() {
            @Override
            public void accept(final Task<Void> result) {
                // The entry is ended on both success and failure, so a failed clear still closes
                // the tracker.
                tracker.end("AbstractGeofenceMonitoringService_clear");
                if(!result.isSuccessful()) {
                    Logger.logError(context, "AbstractGeofenceMonitoringService", "Failed to clear geofences: %s", result.getException());
                }
            }
        });

        // The cancel runs as soon as clear returns, without waiting for its result; the next
        // getPendingIntent then builds a fresh intent.
        if(this.pendingIntent != null) {
            this.pendingIntent.cancel();
            this.pendingIntent = null;
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton(action);
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        if(!action.equals(intent.getAction()))
            return;

        final GeofenceClient hmsService = (GeofenceClient) this;
        final GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
        // A failed event triggers nothing; only the message chosen from the error code is logged.
        if(geofenceData.isFailure()) {
            final String message;
            switch(geofenceData.getErrorCode()) {
                case 10200:
                    message = "Geofence is not available.";
                    break;
                case 10201:
                    message = "Monitoring too many geofences with google play services.";
                    break;
                case 10202:
                    message = "Too many pending intents for geofencing service.";
                    break;
                default:
                    message = "Unknown google play services geofencing error.";
                    break;
            }
            Logger.logError(hmsService.context, "BasicHMSMonitoringService", "%s", message);
            return;
        }

        final int conversion = geofenceData.getConversion();
        // Only conversion values 1 and 2 reach the match service; any other value is ignored.
        if(conversion == 1 || conversion == 2) {
            final List<Geofence> geofences = geofenceData.getConvertingGeofenceList();
            final HashSet<String> geofenceIds = new HashSet<String>();
            for(final Geofence geofence : geofences) {
                final String uniqueId = geofence.getUniqueId();
                // The loaded area regions are not notification geofences.
                if(!"loaded_area_small".equals(uniqueId) && !"loaded_area_big".equals(uniqueId))
                    geofenceIds.add(uniqueId);
            }
            // The finally block releases the context even when onGeofencesTriggered throws.
            final Option<PlotContext> triggerId = hmsService.contextRegistry.createContext(TriggerSource.TRIGGER_GEOFENCE, GeofenceClient.class);
            try {
                ((GeofenceMatchService) hmsService.dispatcher).onGeofencesTriggered(geofenceIds, tracker, triggerId);
            } finally {
                hmsService.contextRegistry.release(triggerId);
            }
        }
    }
}
