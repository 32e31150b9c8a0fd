/*
 * HMS geofence backend for the abstract monitoring service: it builds round regions around a point
 * and removes the registered ones. The handle to the HMS geofence service is created on the first
 * clear and reused after that. Removal yields an HMS task that the shared task runner passes to
 * the caller's consumer, inline or on the database thread.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.GeoPoint;

public class GeofenceClient
        extends AbstractGeofenceMonitoringService {

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the valid time given to each region.
     */
    public static final Long VALID_CONTINUE_TIME =
            (long) 24 * 60 * 60 * 1000;
    public GeofenceHandle geofenceHandle;
    public final Context context;
    public HmsTaskRunner taskRunner;
    public NotificationLookup contextRegistry;

    public GeofenceClient(Context context,
                          Formatter settings,
                          HmsTaskRunner taskRunner,
                          Permissions permissions,
                          NotificationLookup contextRegistry) {
        super(context, settings, permissions, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskRunner = taskRunner;
        this.contextRegistry = contextRegistry;
    }

    @Override
    public void clear(final Consumer callback) {
        if (geofenceHandle == null) {
            // Built on the first clear only and then reused.
            geofenceHandle = new HmsGeofenceHandle(
                    context, LocationServices.getGeofenceService(context));
        }

        GeofenceHandle handle = geofenceHandle;
        PendingIntent intent = getPendingIntent();
        // Clearing removes every geofence tied to this pending intent. The callback receives
        // the raw task once the removal finishes.
        final Task task = ((HmsGeofenceHandle) handle).service.deleteGeofenceList(intent);
        // In synchronous mode a failed deletion surfaces as a RuntimeException from the runner and
        // the callback is not called.
        taskRunner.runWhenComplete(task, callback);
    }

    @Override
    public Object createRegion(GeoPoint location, int meters, boolean big) {
        // The id depends only on the size flag, so every big region gets one id and every small
        // region the other.
        String id = big ? "loaded_area_big" : "loaded_area_small";
        return new Geofence.Builder()
                .setUniqueId(id)
                .setRoundArea(location.latitude, location.longitude, meters)
                .setValidContinueTime(VALID_CONTINUE_TIME)
                .setConversions(2)
                .build();
    }

    /**
     * Holds the HMS geofence service that clear deletes geofences through; the null check on the
     * service runs when the handle is built.
     */
    public class HmsGeofenceHandle implements GeofenceHandle {
        public final GeofenceService service;

        public HmsGeofenceHandle(Context context, GeofenceService service) {
            PlotHelpers.requireNonNull(service);
            this.service = service;
        }
    }

    // Marker for the geofence backend in use.
    public interface GeofenceHandle {}
}
