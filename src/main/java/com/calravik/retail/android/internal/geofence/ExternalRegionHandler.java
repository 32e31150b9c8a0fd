/*
 * Handles the external-region trigger intent. It checks the enabled setting, creates a context and
 * logs the trigger entries. It then either offers notifications straight from the matcher's cached
 * pendingMatches, if they were loaded within the last minute, or requests a location with a
 * RegionTriggerCallback. The two static loaders replace pendingMatches and stamp lastCheckTime.
 * restart clears both, so isRecentlyChecked fails until the next load. offerNotifications sorts
 * the cached matches by trigger type against the trigger's entries and hands the chosen ones to
 * the matching service.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.ContextualPageReceiver;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.NotificationsLoadedListener;
import com.calravik.retail.android.internal.listener.MatchListener;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogRecord;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerData;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Store;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExternalRegionHandler implements IntentHandler, MatchListener {
	private static final String TAG = "ExternalRegion";

	public final Clock clock;
    public final Store idGenerator;
	/**
	 * Declared as ExternalRegionMatcher, but every use casts it to BeaconMatcher, so the instance
	 * passed in must be a BeaconMatcher or those casts throw ClassCastException.
	 */
	public final ExternalRegionMatcher matcher;
	public final NotificationLookup contextRegistry;
	public final LocationRequester locationRequester;
	/**
	 * Used through a cast to ContextualPageReceiver in offerNotifications.
	 */
	public final DatabaseMarker contextualPageReceiver;
	/**
	 * Read through a cast to SettingsRepository, so it must be one.
	 */
	public final Formatter preferences;
	public final Context context;

	/**
	 * Time in epoch milliseconds when pending matches were last loaded. It is None until the first
	 * load and after restart, so the next trigger always loads again.
	 */
	public Option<Long> lastCheckTime = None.getInstance();

	public ExternalRegionHandler(Clock clock, Store idGenerator, ExternalRegionMatcher matcher, NotificationLookup contextRegistry, LocationRequester locationRequester, DatabaseMarker contextualPageReceiver, Formatter preferences, Context context) {
		this.clock = clock;
		this.idGenerator = idGenerator;
		this.matcher = matcher;
		this.contextRegistry = contextRegistry;
		this.locationRequester = locationRequester;
		this.contextualPageReceiver = contextualPageReceiver;
		this.preferences = preferences;
		this.context = context;
	}

	@Override
	public Collection<String> getActions() {
		// The only action handleIntent acts on; intents with any other action are ignored.
		return Collections.singletonList("com.calravik.internal.external-region-trigger");
	}

	@Override
	public void restart(OperationTracker operation, Option<PlotContext> plotContext) {
		BeaconMatcher matcher = (BeaconMatcher) this.matcher;
		// With lastCheckTime also cleared, isRecentlyChecked returns false, so handleIntent takes
		// the location-request path instead of offering from this empty list.
		matcher.pendingMatches = Collections.emptyList();
		//reset last check time so the next trigger loads the notifications again
		this.lastCheckTime = None.getInstance();
	}

	@Override
	public void handleIntent(Intent intent, final OperationTracker tracker) {
		// Intents with any other action fall through with no effect.
		if ("com.calravik.internal.external-region-trigger".equals(intent.getAction())) {
			// The intent must carry the TriggerData under the "request" extra; its entries are
			// read a few lines below.
			final TriggerData triggerData = (TriggerData) intent.getSerializableExtra("request");

			// An absent setting counts as enabled; only an explicit false stops here, before any
			// context is created.
			if (!((SettingsRepository) this.preferences).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE)) {
				Logger.log(this.context, None.getInstance(), TAG, "There was an external trigger but Plot is disabled.");
				return;
			}

			// This reference is released at the end of the method on both paths. The
			// location-request branch acquires one more hold before handing the context to the
			// asynchronous request.
			final Option<PlotContext> plotContext = this.contextRegistry.createContext(TriggerSource.TRIGGER_EXTERNAL_REGION, ExternalRegionHandler.class);

			final List<Map<String, String>> entries = Collections.unmodifiableList(triggerData.entries);
			String entriesText;
			if (entries == null) {
				entriesText = "(null)";
			} else {
				// Joins each entry's mapToString text with commas and no spaces inside brackets;
				// an empty list logs "[]".
				StringBuilder builder = new StringBuilder();
				builder.append('[');
				boolean first = true;
				for (Map<String, String> entry : entries) {
					if (first) {
						first = false;
					} else {
						builder.append(",");
					}
					builder.append(PlotHelpers.mapToString(entry));
				}
				entriesText = builder.append(']').toString();
			}

			Logger.log(this.context, plotContext, TAG, "Checking external regions for %s: %s",
					triggerData.triggerType, entriesText);

			// Passing true selects the 60 000 ms window, so matches loaded under a minute ago are
			// offered without fetching a new location.
			if (this.isRecentlyChecked(true)) {
				offerNotifications(triggerData, tracker, plotContext);
			} else {
				// Begins a tracker operation named TAG for the asynchronous request; this method
				// does not end it.
				tracker.begin(TAG);
				// The extra hold keeps the context alive after the release below, while the
				// callback still uses it.
				this.contextRegistry.acquire(plotContext);
				locationRequester.requestLocation(
						new RegionTriggerCallback(this, triggerData, tracker, plotContext),
						plotContext
				);
			}

			// Drops the reference from createContext on both paths.
			this.contextRegistry.release(plotContext);
		}
	}

	/**
	 * Compares the absolute gap between now and lastCheckTime with 1 minute (true) or 15 minutes
	 * (false). Example: a load 90 s ago gives 90 000 ms, which fails the 60 000 ms test but passes
	 * the 900 000 ms one. Because of Math.abs, a lastCheckTime in the future also counts by its
	 * distance.
	 */
	public final boolean isRecentlyChecked(boolean check1min) {
		if (lastCheckTime.isEmpty()) {
			return false;
		}

		// Uses the wall-clock Date rather than the injected clock, like the loaders that write
		// lastCheckTime.
		long difference = Math.abs(lastCheckTime.get() - new Date().getTime());
		long max = check1min ? 60 * 1000 : 15 * 60 * 1000;
		return difference < max;
	}

	// Loads the external region notifications near the given location and remembers when they were loaded
	public static void loadNotifications(ExternalRegionHandler handler, LocationWithAccuracy location) {
		BeaconMatcher matcher = (BeaconMatcher) handler.matcher;
		// The region ids are the union of active and currently dwelling external ids; the HashSet
		// drops ids present in both.
		Set<String> dwellingRegionIds = ((NotificationRegionStore) matcher.regionStore).loadActiveNotifications(RegionType.EXTERNAL);
		NotificationRegionStore regionStore = (NotificationRegionStore) matcher.regionStore;
		// Dwelling ids are evaluated at the store clock's current UTC time.
		Set<String> recentRegionIds = regionStore.loadDwellingIds(regionStore.clock.getUtcCalendar().getTime(), RegionType.EXTERNAL);
		AbstractCollection<String> regionIds = new HashSet<>();
		regionIds.addAll(dwellingRegionIds);
		regionIds.addAll(recentRegionIds);
		OperationTracker matchingTracker = ((WakeLockFactory) matcher.wakeLockFactory).newLock("ExternalRegionMatching");
		matchingTracker.begin("NotificationsLoaded");
		NotificationsLoadedListener loadedListener = new NotificationsLoadedListener(matcher.context, matchingTracker);
		// Asks the store for the external notifications nearest to the given location, passing the
		// merged ids and a listener built on the new tracker.
		List<CampaignNotification> notifications = ((NotificationStore) matcher.notificationStore)
				.findNearest(location, 100, true, RegionType.EXTERNAL, regionIds, loadedListener);
		matchingTracker.end("ExternalRegionMatching");
		// Replaces the cached list outright. The timestamp is taken after loading, so the
		// one-minute window counts from the end of the load.
		matcher.pendingMatches = notifications;
		Long now = new Date().getTime();
		handler.lastCheckTime = new Some<>(now);
	}

	// Loads all active external region notifications and remembers when they were loaded
	public static void loadAllNotifications(ExternalRegionHandler handler) {
		BeaconMatcher matcher = (BeaconMatcher) handler.matcher;
		Set<String> dwellingRegionIds = ((NotificationRegionStore) matcher.regionStore).loadActiveNotifications(RegionType.EXTERNAL);
		NotificationRegionStore regionStore = (NotificationRegionStore) matcher.regionStore;
		Set<String> recentRegionIds = regionStore.loadDwellingIds(regionStore.clock.getUtcCalendar().getTime(), RegionType.EXTERNAL);
		AbstractCollection<String> regionIds = new HashSet<>();
		regionIds.addAll(dwellingRegionIds);
		regionIds.addAll(recentRegionIds);
		OperationTracker matchingTracker = ((WakeLockFactory) matcher.wakeLockFactory).newLock("ExternalRegionMatching");
		matchingTracker.begin("NotificationsLoaded");
		NotificationStore notificationStore = (NotificationStore) matcher.notificationStore;
		ArrayList<LogRecord> records = new ArrayList<>();
		// One timestamp string serves as both campaign-window bounds below.
		String now = String.valueOf(notificationStore.currentTimestamp());
		// buildQuery receives the SQL template with RegionType.EXTERNAL and the merged ids. The
		// bound values follow the first SELECT's placeholders in order: offered = 1, the campaign
		// start and end compared with now, and LIMIT 200. A campaign passes when now lies between
		// start and end, and a NULL bound is treated as open.
		List<CampaignNotification> notifications = notificationStore.readNotifications(notificationStore.buildQuery("SELECT * FROM ( SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) LIMIT ?) UNION ALL SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, CASE WHEN ((? BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (? between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered,beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id LEFT JOIN segmentation_property s ON c.id = s.campaignid WHERE %s",
				RegionType.EXTERNAL, regionIds), new String[]{String.valueOf(1), now, now, String.valueOf(200)}, 200, false, records);
		// Unlike loadNotifications, this passes the loaded list on through
		// sendNearestNotifications and ends both tracker operation names.
		PlotHelpers.sendNearestNotifications(notifications, matcher.context, matchingTracker);
		matchingTracker.end("NotificationsLoaded");
		matchingTracker.end("ExternalRegionMatching");
		matcher.pendingMatches = notifications;
		Long loadTime = new Date().getTime();
		// Stamped after the load, as in loadNotifications, so isRecentlyChecked sees a fresh time.
		handler.lastCheckTime = new Some<>(loadTime);
	}

	/**
	 * Works only on matcher.pendingMatches as last loaded, so it offers nothing until a loader has
	 * filled the list. Entry matching uses matcher.matchesAny against the trigger's entries.
	 */
	public final void offerNotifications(TriggerData triggerData, OperationTracker tracker, Option<PlotContext> plotContext) {
		((ContextualPageReceiver) contextualPageReceiver).clearCachedPage(RegionType.EXTERNAL);

		final List<Map<String, String>> entries = Collections.unmodifiableList(triggerData.entries);
		final TriggerType triggerType = triggerData.triggerType;
		final Map<String, String> triggerDataProperties = triggerData.properties;

		BeaconMatcher matcher = (BeaconMatcher) this.matcher;
		// Ids of external notifications dwelling now; only the exit branch consults them.
		Set<String> recentNotifications = ((NotificationRegionStore) matcher.regionStore).loadDwellingIds(new Date(), RegionType.EXTERNAL);

		final List<CampaignNotification> toOffer = new ArrayList<>();
		final Set<CampaignNotification> exitNotifications = new HashSet<>();
		final Set<CampaignNotification> dwellingNotifications = new HashSet<>();

		// Trigger types other than ENTER and EXIT match neither branch, so they leave every group
		// empty.
		for (CampaignNotification notification : matcher.pendingMatches) {
			// On enter, contextual page notifications are only recorded and are never offered. The
			// others are sorted into plain, exit and dwelling groups.
			if (TriggerType.ENTER.equals(triggerType) && matcher.matchesAny(notification, entries)) {
				if (notification.contextualPage) {
					((ContextualPageReceiver) matcher.contextualPageReceiver).recordTrigger(notification, plotContext);
				} else {
					PlotHelpers.partitionNotification(notification, toOffer, exitNotifications, dwellingNotifications);
				}
			} else if (TriggerType.EXIT.equals(triggerType) && matcher.matchesAny(notification, entries)) {
				// On exit a match is offered directly, skipping the dwell filter, if it triggers
				// on exit or its unique id is among the dwelling ids.
				if (notification.triggerOnExit || recentNotifications.contains(notification.getUniqueId())) {
					toOffer.add(notification);
				}
			}
		}

		// Only the dwelling group passes through the dwell filter. The
		// exitNotifications set is filled but not used after this.
		toOffer.addAll(((CommonMatchingService) matcher.matchingService).filterDwellingNotifications(dwellingNotifications, RegionType.EXTERNAL));

		if (!toOffer.isEmpty()) {
			// The log count refers to the filtered list, while the trigger properties below are
			// attached to every item in toOffer.
			List<CampaignNotification> filtered = PlotHelpers.partitionNotificationsByFlag(toOffer);

			Logger.log(matcher.context, plotContext, "ExternalRegionMatching", "Offering %s external notifications", filtered.size());
			// Properties are attached only when the trigger has some, and only to items that match
			// the entries. Exit items match by construction, while filtered dwelling items are
			// checked again.
			if (!triggerDataProperties.isEmpty()) {
				for (CampaignNotification notification : toOffer) {
					if (matcher.matchesAny(notification, entries)) {
						// Assigns the same map object to every matching notification, so they all
						// share one attributes instance.
						notification.attributes = triggerDataProperties;
					}
				}
			}

			((CommonMatchingService) matcher.matchingService).matchNotifications(filtered, tracker, plotContext);
		} else {
			// Reached when no pending match survives sorting and filtering, including when
			// pendingMatches is empty.
			Logger.log(matcher.context, plotContext, "ExternalRegionMatching", "No external notifications match");
		}
	}

	/**
	 * invalidate, stop, update and start do nothing here; only restart changes this handler's
	 * state.
	 */
	@Override
	public void invalidate(OperationTracker operation) {}

	@Override
	public void stop(OperationTracker operation) {}

	@Override
	public void update(OperationTracker operation, Option<PlotContext> plotContext) {}

	@Override
	public void start(OperationTracker operation, Option<PlotContext> plotContext) {}
}
