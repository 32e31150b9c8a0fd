/*
 * Final step of geofence registration begun in onLocationFound: it receives the add task, or an
 * immediate success when the list was empty, always ends the monitorGeofences tracker entry, and
 * logs a failed add.
 */
package com.calravik.retail.android.internal.hms;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

import java.util.List;

public class MonitorGeofencesCallback implements Consumer<Task<Void>> {
    public final AbstractGeofenceMonitoringService service;
    public final OperationTracker tracker;
    public final List<Geofence> geofences;


    public MonitorGeofencesCallback(AbstractGeofenceMonitoringService service, OperationTracker tracker, List<Geofence> geofences) {
        this.service = service;
        this.tracker = tracker;
        this.geofences = geofences;
    }

    @Override
    public void accept(Task<Void> result) {
        // Ending the entry before the success check closes it on both outcomes.
        tracker.end("AbstractGeofenceMonitoringService_monitorGeofences");
        if(!result.isSuccessful()) {
            Logger.logError(service.context, "AbstractGeofenceMonitoringService", "Failed to start monitoring for geofences: %s", result.getException());
            return;
        }
        this.geofences.size();
    }
}
