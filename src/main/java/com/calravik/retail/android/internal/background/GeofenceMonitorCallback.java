/*
 * Completes a geofence registration started by GeofenceMonitoringService.onLocationFound: once
 * addFences finishes, it ends the MONITOR_OPID operation and logs the task's exception when adding
 * failed.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

import java.util.List;

public class GeofenceMonitorCallback implements Consumer<Task<Void>> {
  public final GeofenceMonitoringService monitor;
  public final OperationTracker tracker;
  public final List geofences;

  public GeofenceMonitorCallback(
      GeofenceMonitoringService monitor,
      OperationTracker tracker,
      List geofences) {
    this.monitor = monitor;
    this.tracker = tracker;
    this.geofences = geofences;
  }

  @Override
  public void accept(Task<Void> result) {
    // Ended before the result is checked, so the operation closes on success and on failure alike.
    tracker.end(GeofenceMonitoringService.MONITOR_OPID);

    if (result.isSuccessful()) {
      geofences.size();
    } else {
      Logger.log(monitor.context, "AbstractGeofenceMonitoringService",
              "Failed to start monitoring for geofences: %s", result.getException());
    }
  }
}
