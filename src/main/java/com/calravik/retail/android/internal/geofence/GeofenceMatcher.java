/*
 * Decides whether a device fix lies inside a notification's geofence. isAccurateEnough compares
 * the fix's accuracy with a fixed threshold and with the notification's match range. Its answer is
 * passed into shouldTrigger, which skips enter checks on coarse fixes. shouldTrigger then compares
 * the distance to the nearest notification location with a padded range, widened further on exit
 * by poor accuracy.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Reporter;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.EmptyMarker;
import com.calravik.retail.android.internal.dispatch.StorageMarker;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.Option;

public final class GeofenceMatcher implements Tracker {

    public final Reporter notificationStore;
    public final Emitter regionStateStore;
    public final Context context;
    public final Formatter settings;
    public final StorageMarker matchingService;
    /**
     * Accuracy at or below this value counts as accurate in isAccurateEnough and adds nothing to
     * the exit range.
     */
    public final float accuracyThreshold;
    public final PerformanceTracer performanceTracer;
    public final EmptyMarker matchRunNotifier;
	public final DatabaseMarker contextualPageReceiver;

    public GeofenceMatcher(Reporter notificationStore, Emitter regionStateStore, Formatter settings, StorageMarker matchingService, float accuracyThreshold, PerformanceTracer performanceTracer, EmptyMarker matchRunNotifier, DatabaseMarker contextualPageReceiver, Context context) {
		this.notificationStore = notificationStore;
		this.regionStateStore = regionStateStore;
		this.context = context;
        this.settings = settings;
        this.matchingService = matchingService;
        this.accuracyThreshold = accuracyThreshold;
        this.performanceTracer = performanceTracer;
        this.matchRunNotifier = matchRunNotifier;
		this.contextualPageReceiver = contextualPageReceiver;
	}

	public final boolean shouldTrigger(CampaignNotification notification, LocationWithAccuracy location, boolean exit, boolean accurateEnough, Option<PlotContext> plotContext) {
		// A notification without a location or a match range matches at once, without a distance
		// check or a log line.
		if (!notification.location.isEmpty() && !notification.matchRange.isEmpty()) {
			// Padding is a tenth of the range, clamped to 50..250. Example: range 300 gives 30,
			// raised to 50, for an enter range of 350; range 1000 gives 100; range 5000 gives 500,
			// capped at 250.
			double padding = Math.max(Math.min(notification.matchRange.get()/ 10, 250), 50);
			double matchRange = notification.matchRange.get() + padding;
			if (exit) {
				// Exit adds the larger of padding and accuracy, with accuracy counted as 0 within
				// the threshold. Example: range 300, threshold 100, accuracy 120 gives max(50,
				// 120) and an exit range of 420; accuracy 80 gives max(50, 0) and 350.
				matchRange = notification.matchRange.get() + Math.max(padding, location.accuracy <=this.accuracyThreshold?0: location.accuracy);
			}

			// A coarse fix only blocks enter checks; exit distance is always computed.
			if(!accurateEnough && !exit){
				Logger.log(this.context, plotContext, "GeofenceMatching",
						"Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
						notification.getUniqueId(), location.accuracy, notification.matchRange.getOrElse(0));
				return false;
			}

			double distance = PlotHelpers.distanceToNearestLocation(location, notification.location);
			if (exit) {
				Logger.log(this.context, plotContext, "GeofenceMatching", "Distance to %s: %d (exit match range: %d)", notification.getUniqueId(), (int) distance, (int) matchRange);
			} else {
				Logger.log(this.context, plotContext, "GeofenceMatching", "Distance to %s: %d (match range: %d)", notification.getUniqueId(), (int) distance, (int) matchRange);
			}

			// The boundary is inclusive: a distance equal to the range matches.
			return distance <= matchRange;
		} else {
			return true;
		}
	}

	/**
	 * True when there is no range, when accuracy is within the threshold, or when accuracy is
	 * under twice the range. Example: range 100, threshold 50, accuracy 150 gives 150 < 200, so
	 * true; accuracy 250 gives false.
	 */
	public final boolean isAccurateEnough(LocationWithAccuracy location, CampaignNotification notification) {
		return notification.matchRange.isEmpty()
				|| location.accuracy <= accuracyThreshold
				|| location.accuracy < (notification.matchRange.get() * 2);
	}
}
