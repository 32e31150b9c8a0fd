package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.dispatch.NotificationCallbacks;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

/**
 * Like GeofenceMatchCallback, but it also records the update result and, on success, reschedules
 * location updates and refreshes region monitoring.
 */
public class DataUpdateMatchCallback implements NotificationCallbacks.Callback {
	public final GeofenceMatchService service;
	public final Option option;
	public final OperationTracker connection;
	public final Callback callback;

	public DataUpdateMatchCallback(GeofenceMatchService geofencedMatchService, Option plotContext, OperationTracker tracker, Callback matchCallback) {
		this.service = geofencedMatchService;
		this.option = plotContext;
		this.connection = tracker;
		this.callback = matchCallback;
	}

	@Override
	public void onResult(boolean success, Option<PlotContext> plotContext) {
		try {
			try {
				// Set before matching so the failed flag is already current when matching runs.
				service.locationMonitor.setRetryScheduled(!success);

				GeofenceMatchService.performGeofenceMatching(service, option, connection, plotContext);

				// Monitoring is refreshed only after a successful update. A failed update keeps
				// the previous monitoring and just records the status.
				if (success) {
					service.matchStatus.status = "OK";
					service.registerSignificantLocationChanges(connection, plotContext);
					((BeaconService) service.beaconService).updateMonitoring(connection, plotContext);
				} else {
					service.matchStatus.status = "DATA_UPDATE_FAILED";
				}
			} catch (Exception e) {
				Logger.log(service.context, "GeofenceMatchService", "Error during update and checking for matches", e);
			}
			service.finishMatchRun(Boolean.TRUE, callback, connection);
		} finally {
			// Always released, so a failure cannot leave the operation open.
			connection.end("GeofenceMatchService_performDataUpdate");
			service.matchSession.release(plotContext);
		}
	}
}
