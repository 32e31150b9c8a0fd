/*
 * Runs geofence matching on the shared service when the notification callback reports, ignoring
 * the success flag. It then finishes the match run. Whatever happens, it ends the
 * "performDataUpdate" operation and releases the context. Unlike the data-update callback, it sets
 * no status, no retry flag and no monitoring.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.dispatch.NotificationCallbacks;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public class GeofenceMatchCallback implements NotificationCallbacks.Callback {
	public final GeofenceMatchService service;
	public final Option location;
	public final OperationTracker tracker;
	public final Callback callback;

	public GeofenceMatchCallback(GeofenceMatchService service, Option location, OperationTracker tracker, Callback callback) {
		this.service = service;
		this.location = location;
		this.tracker = tracker;
		this.callback = callback;
	}

	@Override
	public void onResult(boolean success, Option<PlotContext> plotContext) {
		try {
			try {
				// Exceptions from matching are logged and swallowed, so finishMatchRun is still
				// reached.
				GeofenceMatchService.performGeofenceMatching(service, location, tracker, plotContext);
			} catch (Exception e) {
				Logger.log(service.context, "GeofenceMatchService", "Error during checking for matches", e);
			}
			service.finishMatchRun(Boolean.TRUE, callback, tracker);
		} finally {
			// The finally runs even if finishMatchRun throws, so the operation end and the context
			// release are not skipped.
			tracker.end("GeofenceMatchService_performDataUpdate");
			service.contextRegistry.release(plotContext);
		}
	}
}
