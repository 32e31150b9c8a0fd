/*
 * Reacts to the end of a data update by running geofence matching on the shared service, whether
 * or not the update succeeded. On success it marks the match status "OK" and refreshes
 * significant-location and beacon monitoring with the new context. On failure it marks
 * "DATA_UPDATE_FAILED" and flags a retry. In every case it finishes the match run, ends the
 * "performDataUpdate" operation on the tracker and releases the context.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.dispatch.NotificationCallbacks;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class DataUpdateMatchCallback implements NotificationCallbacks.Callback {
	public final GeofenceMatchService service;
	public final Option location;
	public final OperationTracker tracker;
	public final Callback callback;

	public DataUpdateMatchCallback(GeofenceMatchService service, Option location, OperationTracker tracker, Callback callback) {
		this.service = service;
		this.location = location;
		this.tracker = tracker;
		this.callback = callback;
	}

	@Override
	public void onResult(boolean success, Option<PlotContext> plotContext) {
		try {
			try {
				// Set before matching runs: true only when the update failed, false on success.
				service.triggerController.setRetryScheduled(!success);

				// Matching runs on both outcomes; only the follow-up in the if below depends on
				// success.
				GeofenceMatchService.performGeofenceMatching(service, location, tracker, plotContext);

				if (success) {
					service.matchStatus.status = "OK";
					service.registerSignificantLocationChanges(tracker, plotContext);
					((BeaconService) service.beaconService).updateMonitoring(tracker, plotContext);
				} else {
					service.matchStatus.status = "DATA_UPDATE_FAILED";
				}
			} catch (Exception e) {
				Logger.log(service.context, "GeofenceMatchService", "Error during update and checking for matches", e);
			}
			// Reached even when the block above threw, because its exceptions are logged and
			// swallowed; finishMatchRun itself is outside that catch.
			service.finishMatchRun(Boolean.TRUE, callback, tracker);
		} finally {
			// The finally ends the operation and releases the context even if finishMatchRun
			// throws.
			tracker.end("GeofenceMatchService_performDataUpdate");
			service.contextRegistry.release(plotContext);
		}
	}
}
