/*
 * Middle step of the geofence chain: it receives the result of clearing the old fences and, on
 * success, adds the new ones with the GeofenceMonitorCallback that closes the operation. On
 * failure the new fences are not added; it ends MONITOR_OPID itself and logs the exception.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

import java.util.List;

public class GeofenceRemovalCallback implements Consumer<Task<Void>> {

  public final GeofenceMonitoringService monitor;
  public final List geofences;
  public final Consumer<Task<Void>> addCallback;
  public final OperationTracker tracker;

  public GeofenceRemovalCallback(
      GeofenceMonitoringService monitor,
      List geofences,
      Consumer<Task<Void>> addCallback,
      OperationTracker tracker) {
    this.monitor = monitor;
    this.geofences = geofences;
    this.addCallback = addCallback;
    this.tracker = tracker;
  }

  @Override
  public void accept(Task<Void> result) {
    if (result.isSuccessful()) {
      monitor.addFences(geofences, addCallback);
    } else {
      // The operation must be ended here because the add callback never runs on this path.
      tracker.end(GeofenceMonitoringService.MONITOR_OPID);
      Logger.log(monitor.context, "AbstractGeofenceMonitoringService",
              "Failed to remove geofences: %s", result.getException());
    }
  }
}
