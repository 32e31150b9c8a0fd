package com.calravik.retail.android.internal.hms;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.geofence.BeaconService;
import com.calravik.retail.android.internal.model.IBeacon;

import java.util.ArrayList;

/**
 * Delivers the buffered beacon sightings as one batch and resets the monitor for the next batch.
 */
public class BeaconFlushTask implements DatabaseWork {
    public final HmsBeaconMonitor owner;

    public BeaconFlushTask(HmsBeaconMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        try {
            // Result is not used
            PlotHelpers.collectionToString(this.owner.foundBeacons);
            // A beacon seen as both found and lost within one batch is reported only as found.
            this.owner.lostBeacons.removeAll(this.owner.foundBeacons);
            PlotHelpers.collectionToString(this.owner.lostBeacons);

            ((BeaconService) this.owner.beaconListener).onExternalTrigger(new ArrayList<IBeacon>(this.owner.foundBeacons), new ArrayList<IBeacon>(this.owner.lostBeacons), this.owner.tracer);
            this.owner.foundBeacons.clear();
            this.owner.lostBeacons.clear();
        } finally {
            // The tracer is reset even if delivery throws, so the next trigger can schedule a new
            // flush. The buffered sets are not cleared on failure.
            this.owner.tracer.end("HmsBeaconMonitoring_callCallback");
            this.owner.tracer = null;
        }
    }
}
