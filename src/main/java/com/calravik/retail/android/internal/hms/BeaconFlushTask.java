/*
 * Delayed flush of one batch of beacon triggers collected by HmsBeaconMonitor. It reports the
 * batch's found and lost beacons to the monitor's listener, empties both sets and ends the batch's
 * tracker, leaving pendingCallback null so the next trigger schedules a new flush.
 */
package com.calravik.retail.android.internal.hms;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.geofence.BeaconService;
import com.calravik.retail.android.internal.model.IBeacon;

import java.util.ArrayList;

public class BeaconFlushTask implements DatabaseWork {
    public final HmsBeaconMonitor beaconMonitor;

    public BeaconFlushTask(HmsBeaconMonitor beaconMonitor) {
        this.beaconMonitor = beaconMonitor;
    }

    @Override
    public void execute() {
        try {
            // Result is not used
            PlotHelpers.collectionToString(this.beaconMonitor.foundBeacons);
            // A beacon that was both found and lost in the same batch is reported only as found.
            this.beaconMonitor.lostBeacons.removeAll(this.beaconMonitor.foundBeacons);
            PlotHelpers.collectionToString(this.beaconMonitor.lostBeacons);

            ((BeaconService) this.beaconMonitor.beaconListener).onExternalTrigger(new ArrayList<IBeacon>(this.beaconMonitor.foundBeacons), new ArrayList<IBeacon>(this.beaconMonitor.lostBeacons), this.beaconMonitor.pendingCallback);
            // The listener was given copies, so clearing here does not empty its lists. The
            // listener must be a BeaconService, or the cast above throws before anything is
            // cleared.
            this.beaconMonitor.foundBeacons.clear();
            this.beaconMonitor.lostBeacons.clear();
        } finally {
            // pendingCallback is reset even if delivery throws, so the next trigger can schedule
            // a new flush. The buffered sets are not cleared on failure.
            this.beaconMonitor.pendingCallback.end("HmsBeaconMonitoring_callCallback");
            this.beaconMonitor.pendingCallback = null;
        }
    }
}
