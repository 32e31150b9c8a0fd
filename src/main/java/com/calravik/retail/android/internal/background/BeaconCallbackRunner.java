/*
 * Hands the beacons gathered by BeaconMonitoringService to its listener as one batch, run as
 * DatabaseWork after the delay that handleIntent queues it with. Found beacons are first dropped
 * from the lost set, and copies of both sets go to the listener with the pending tracker. The sets
 * are then cleared, and the finally block ends and nulls the tracker so that the next trigger
 * schedules a new run.
 */
package com.calravik.retail.android.internal.background;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.geofence.BeaconService;
import com.calravik.retail.android.internal.model.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconCallbackRunner implements DatabaseWork {
  public final BeaconMonitoringService beaconService;

  public BeaconCallbackRunner(BeaconMonitoringService beaconService) {
    this.beaconService = beaconService;
  }

  @Override
  public void execute() {
    BeaconMonitoringService service = beaconService;
    try {
      PlotHelpers.collectionToString(service.foundBeacons);

      // A beacon that is both found and lost within one batch is reported only as found.
      service.lostBeacons.removeAll(service.foundBeacons);

      PlotHelpers.collectionToString(service.lostBeacons);

      // The listener gets copies, so the sets can be cleared afterwards
      TriggerListener listener = service.listener;
      List<IBeacon> found = new ArrayList<>(service.foundBeacons);
      List<IBeacon> lost = new ArrayList<>(service.lostBeacons);

      ((BeaconService) listener).onExternalTrigger(found, lost, service.pendingCallback);

      service.foundBeacons.clear();
      service.lostBeacons.clear();

    } finally {
      service.pendingCallback.end(BeaconMonitoringService.CALLBACK_OPID);
      service.pendingCallback = null;
    }
  }
}
