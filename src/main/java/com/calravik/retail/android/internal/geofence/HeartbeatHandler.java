/*
 * Sends a "heartbeat" event when the last recorded heartbeat falls on a different UTC day,
 * checking on every data-update and refresh job. The last date is read from settings and compared
 * with the clock's current UTC calendar day. When a heartbeat is due, a sender is wrapped in a
 * UsageReporter and handed to the permission observer. The sender adds the event and stores the
 * new date only when it is actually called.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.EventManager;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.location.TriggerCallback;
import com.calravik.retail.android.internal.util.Option;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HeartbeatHandler implements TriggerCallback {

	public final EventManager eventManager;
	public final Clock clock;
	public final NotificationManagerCompat notificationManager;
	public final Formatter preferences;
	public final PermissionObserver permissionObserver;
	public final Context context;

	public HeartbeatHandler(EventManager eventManager, Clock clock, NotificationManagerCompat notificationManager, Formatter preferences, PermissionObserver permissionObserver, Context context) {
		this.eventManager = eventManager;
		this.clock = clock;
		this.notificationManager = notificationManager;
		this.preferences = preferences;
		this.permissionObserver = permissionObserver;
		this.context = context;
	}

	@Override
	public void onDataUpdateJob(OperationTracker operation, Option<PlotContext> plotContext) {
		this.sendHeartbeatIfNeeded();
	}

	@Override
	public void onRefreshJob(OperationTracker operation, Option<PlotContext> plotContext) {
		this.sendHeartbeatIfNeeded();
	}

	public final void sendHeartbeatIfNeeded() {
		boolean needsHeartbeat;

		// Empty before the first recorded heartbeat, and that case always sends.
		Option<Date> lastHeartbeatDate = ((SettingsRepository) this.preferences).getDate("PLOT_LAST_HEARTBEAT_DATE");
		if (lastHeartbeatDate.isEmpty()) {
			needsHeartbeat = true;
		} else {
			Date lastHeartbeatTime = lastHeartbeatDate.get();

			Calendar dateNow = this.clock.getUtcCalendar();
			// Both are read in UTC, so the days compared are UTC days.
			Calendar lastHeartbeat = this.clock.getUtcCalendar();
			lastHeartbeat.setTime(lastHeartbeatTime);

			// Days differ when either the year or the day of year differs. Example: 23:59 and
			// 00:01 UTC on the next day count as changed although only two minutes apart.
			boolean dateChanged = !(lastHeartbeat.get(Calendar.YEAR) == dateNow.get(Calendar.YEAR) &&
					lastHeartbeat.get(Calendar.DAY_OF_YEAR) == dateNow.get(Calendar.DAY_OF_YEAR));

			needsHeartbeat = dateChanged;
		}

		if (needsHeartbeat) {
			// Receives the data map from its caller and timestamps the event now. The date is
			// written only after the event is added, so if this never runs, the next job tries
			// again.
			Consumer heartbeatSender = new Consumer() {
				@Override
				public void accept(Object o) {
					HashMap data = (HashMap) o;
					eventManager.addEvent("heartbeat", new Date(), data);

					SettingsRepository settings = (SettingsRepository) preferences;
					// Stored as text in the settings' own dateFormat, the same key getDate reads
					// above.
					settings.putSetting("PLOT_LAST_HEARTBEAT_DATE", settings.dateFormat.format(new Date()));
				}
			};
			UsageReporter callback = new UsageReporter(this, heartbeatSender);

			// The sender runs only when the permission observer calls it back.
			this.permissionObserver.getLocationPermission(callback);
		}
	}
}
