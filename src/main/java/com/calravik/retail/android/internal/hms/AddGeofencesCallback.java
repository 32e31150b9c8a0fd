package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.LocationServices;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

import java.util.List;

/**
 * Runs after the existing geofences are removed, then adds the new list and passes that outcome on
 * to callback.
 */
public class AddGeofencesCallback implements Consumer<Task<Void>> {
    public final AbstractGeofenceMonitoringService service;
    public final List<Geofence> geofences;
    public final Consumer<Task<Void>> callback;
    public final OperationTracker tracker;


    public AddGeofencesCallback(AbstractGeofenceMonitoringService service, List<Geofence> geofences, Consumer<Task<Void>> callback, OperationTracker tracker) {
        this.service = service;
        this.geofences = geofences;
        this.callback = callback;
        this.tracker = tracker;
    }

    @Override
    public void accept(Task<Void> result) {
        // If removal fails, the tracker entry is ended here because callback will never run to end
        // it.
        if(!result.isSuccessful()) {
            this.tracker.end("AbstractGeofenceMonitoringService_monitorGeofences");
            Logger.logError(this.service.context, "AbstractGeofenceMonitoringService", "Failed to remove geofences: %s", result.getException());
            return;
        }

        GeofenceClient hmsService = (GeofenceClient) this.service;
        // An empty list skips the service call and reports success at once, so callback still runs
        // and ends the tracker.
        if(this.geofences.isEmpty()) {
            this.callback.accept(Tasks.<Void>fromResult(null));
        } else {
            // Initial conversions are set to 0, so geofences the device is already inside do not
            // fire when added.
            GeofenceRequest request = new GeofenceRequest.Builder().createGeofenceList(this.geofences).setInitConversions(0)
                    .build();
            // The geofence client is created lazily on first use.
            if(hmsService.geofenceHandle == null) {
                hmsService.geofenceHandle = hmsService.new HmsGeofenceHandle(hmsService.context,
                        LocationServices.getGeofenceService(hmsService.context));
            }
            GeofenceClient.GeofenceHandle client = hmsService.geofenceHandle;
            PendingIntent pendingIntent = hmsService.getPendingIntent();
            // The cast assumes the lazily created client is always an HmsGeofenceHandle, which
            // holds for the client built just above.
            Task<Void> addTask = ((GeofenceClient.HmsGeofenceHandle) client).service.createGeofenceList(request, pendingIntent);
            hmsService.taskRunner.runWhenComplete(addTask, this.callback);
        }
    }
}
