/*
 * Runs location-driven match runs that decide which geofence notifications to offer and which
 * geofences to monitor next. Each trigger handler (jobs, transitions, monitored geofences,
 * significant location changes, pushes, forced updates) starts a performance trace and calls
 * doMatchRun. doMatchRun uses the shared matchRunning flag to drop overlapping runs, optionally
 * defers work to the database thread, and applies the enabled, background and throttle checks
 * before requesting a location. The location callback records the fix in the location history and
 * hands off to performDataUpdate, which asks the notification service to sync with a check object
 * chosen by whether a fix was obtained. performGeofenceMatching compares nearby notifications with
 * stored region state, offers the triggered ones and rebuilds the monitored geofence lists.
 * restart wipes stored account, event and match state, and handleIntent answers status broadcasts.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.database.OpenedNotificationStore;
import com.calravik.retail.android.internal.dispatch.BasicNotificationService;
import com.calravik.retail.android.internal.dispatch.LoggingCallback;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.dispatch.ContextualPageReceiver;
import com.calravik.retail.android.internal.dispatch.ServiceDependencies;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.EventManager;
import com.calravik.retail.android.internal.dispatch.EmptyMarker;
import com.calravik.retail.android.internal.dispatch.NotificationCallbacks;
import com.calravik.retail.android.internal.dispatch.NotificationsLoadedListener;
import com.calravik.retail.android.internal.dispatch.EmptyEventCheck;
import com.calravik.retail.android.internal.dispatch.OldEventCheck;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.StatusResult;
import com.calravik.retail.android.internal.dispatch.ThrottledUpdateCheck;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.location.DiagnosticEvent;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Subscriber;
import com.calravik.retail.android.internal.location.TriggerCallback;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.Handle;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.listener.MatchListener;
import com.calravik.retail.android.internal.storage.LocationHistoryProvider;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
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
import java.util.Set;

public class GeofenceMatchService implements MatchListener, Subscriber, TriggerCallback,
        DiagnosticEvent, Marker, Handle, IntentHandler {
    public StatusResult state;
    /**
     * Holds the status string returned by handleIntent; performDataUpdate sets it to
     * LOCATION_UPDATE_FAILED when no location was obtained.
     */
    public final StatusResult matchStatus = new StatusResult();
    /**
     * Set by doMatchRun before any work and cleared only in finishMatchRun, so a trigger that
     * arrives while it is true is dropped without running its callback.
     */
    public boolean matchRunning = false;
    public final GeofenceMatcher matcher;
    public final LocationTracker geofenceMonitor;
    public final LocationRequester locationProvider;
    public final TriggerController triggerController;
    public final Emitter regionStateStore;
    public final ServiceDependencies dwellingScheduler;
    public final NotificationCallbacks notificationService;
    public final Formatter settings;
    public final Clock clock;
    public final EventManager eventManager;
    public final LocationHistoryProvider locationHistory;
    /**
     * When present, performDataUpdate passes the stored PLOT_PUBLIC_KEY to its refreshToken before
     * every data update.
     */
    public final Option<Diagnostics> publicKeyConsumer;
    public final DeviceIdProvider deviceIdProvider;
    public final SlcTriggerBase significantChangeTrigger;
    public final Permissions permissionChecker;
    public final AppConfig databaseThread;
    public final Context context;
    /**
     * Minimum gap in milliseconds between unforced match runs, compared with the age of
     * PLOT_LAST_MATCH_TIMESTAMP in doMatchRunWithoutDelay.
     */
    public final int matchInterval;
    /**
     * Milliseconds a delayed run waits on the database thread before doMatchRunWithoutDelay
     * executes.
     */
    public final int updateDelay;
    public final PerformanceTracer performanceTracer;
    /**
     * Constructed from a MatchRunNotifier and cast back to that type wherever its location and
     * permission flags are set.
     */
    public final EmptyMarker matchRunNotifier;
    public final NotificationLookup contextRegistry;
    public final MonitoringCallback activityDetector;
    /**
     * Cast to ContextualPageReceiver so its cached geofence page can be cleared whenever a fresh
     * location arrives.
     */
    public final DatabaseMarker contextualPageReceiver;
    /**
     * The beacon service, refreshed after a successful data update. PlotSdk sets it once both are
     * built.
     */
    public Listener beaconService;

    /**
     * Only stores the collaborators; beaconService is left null here and must be set separately
     * before anything reads it.
     */
    public GeofenceMatchService(GeofenceMatcher matcher, LocationTracker geofenceMonitor,
            LocationRequester locationProvider, TriggerController triggerController, Emitter regionStateStore,
            ServiceDependencies dwellingScheduler, NotificationCallbacks notificationService, Formatter settings,
            Clock clock, EventManager eventManager, LocationHistoryProvider locationHistory,
            Option<Diagnostics> publicKeyConsumer, DeviceIdProvider deviceIdProvider,
            SlcTriggerBase significantChangeTrigger, Permissions permissionChecker,
            AppConfig databaseThread, Context context, int matchInterval, int updateDelay,
            PerformanceTracer performanceTracer, MatchRunNotifier matchRunNotifier, NotificationLookup contextRegistry,
            MonitoringCallback activityDetector, DatabaseMarker contextualPageReceiver) {
        this.matcher = matcher;
        this.geofenceMonitor = geofenceMonitor;
        this.locationProvider = locationProvider;
        this.triggerController = triggerController;
        this.regionStateStore = regionStateStore;
        this.dwellingScheduler = dwellingScheduler;
        this.notificationService = notificationService;
        this.settings = settings;
        this.clock = clock;
        this.eventManager = eventManager;
        this.locationHistory = locationHistory;
        this.publicKeyConsumer = publicKeyConsumer;
        this.deviceIdProvider = deviceIdProvider;
        this.significantChangeTrigger = significantChangeTrigger;
        this.permissionChecker = permissionChecker;
        this.databaseThread = databaseThread;
        this.context = context;
        this.matchInterval = matchInterval;
        this.updateDelay = updateDelay;
        this.performanceTracer = performanceTracer;
        this.matchRunNotifier = matchRunNotifier;
        this.contextRegistry = contextRegistry;
        this.activityDetector = activityDetector;
        this.contextualPageReceiver = contextualPageReceiver;
    }

    @Override
    public void invalidate(OperationTracker tracker) {
        geofenceMonitor.clearMonitoring(tracker);
    }

    @Override
    public void stop(OperationTracker tracker) {
        geofenceMonitor.clearMonitoring(tracker);
        triggerController.stop();
        significantChangeTrigger.unregister(tracker);
        activityDetector.unregister(tracker, None.getInstance());
    }

    @Override
    public void start(OperationTracker tracker, Option<PlotContext> debugContext) {
        triggerController.start();
        registerSignificantLocationChanges(tracker, debugContext);
    }

    @Override
    public void onRefreshJob(OperationTracker tracker, Option<PlotContext> debugContext) {
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.JOB);
        contextRegistry.acquire(debugContext);
        doMatchRun(false, false, false, TriggerSource.TRIGGER_JOB, tracker, None.getInstance(), debugContext);
        contextRegistry.release(debugContext);
    }

    @Override
    public void restart(OperationTracker tracker, Option<PlotContext> debugContext) {
        NotificationCallbacks.Callback syncCallback = new NotificationCallbacks.Callback() {
            // Runs after the pending events have been synced. The follow-up update is
            // scheduled 1000 ms later on the database thread, and the tracker operation begun here
            // is always ended in the finally block, even if update throws.
            @Override
            public void onResult(boolean success, Option<PlotContext> syncContext) {
                tracker.begin("GeofenceMatchService_plotClearAccount");
                DatabaseWork work = new DatabaseWork() {
                    @Override
                    public void execute() {
                        try {
                            GeofenceMatchService.this.update(tracker, syncContext);
                        } finally {
                            tracker.end("GeofenceMatchService_plotClearAccount");
                        }
                    }
                };
                ((DatabaseThreadRunner) GeofenceMatchService.this.databaseThread).enqueueDelayed(work, 1000);
            }
        };
        BasicNotificationService basicService = (BasicNotificationService) this.notificationService;
        // The tracker operation begun here and the tracker itself are handed to the
        // LoggingCallback wrapping the sync result.
        tracker.begin("BasicNotificationService_clearAccount");
        basicService.requestSync(new LoggingCallback(basicService, syncCallback, tracker), "sendEvents",
                new EmptyEventCheck(basicService, debugContext, TriggerSource.TRIGGER_ACTION), debugContext);
        ((EventStore) basicService.eventManager.eventStore).dbHelper.getDatabase().delete("events", "1", null);
        // The three registration keys are removed from the device-id provider settings here and
        // again from the matching service preferences below, since each holds its own settings
        // object.
        SettingsRepository registrationSettings = (SettingsRepository) deviceIdProvider.settings;
        registrationSettings.remove("PLOT_DEVICE_ID");
        registrationSettings.remove("PLOT_APP_NAME");
        registrationSettings.remove("PLOT_APP_VERSION");
        CommonMatchingService matchingService =
                (CommonMatchingService) matcher.matchingService;
        SQLiteDatabase database =
                ((OpenedNotificationStore) matchingService.openedStore).databaseHelper.getDatabase();
        // A failing delete is caught so the remaining reset steps still run; the cooldown delete
        // below is guarded the same way.
        try {
            database.delete("notifications_opened", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        ((PendingIntentFactory) matchingService.pendingIntentFactory).notificationManager.cancelAll();
        SQLiteDatabase cooldownDatabase =
                ((CooldownStore) matchingService.cooldownStore).dbHelper.getDatabase();
        try {
            cooldownDatabase.delete("cooldown", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        SettingsRepository matchingSettings = (SettingsRepository) matchingService.preferences;
        matchingSettings.remove("PLOT_DEVICE_ID");
        matchingSettings.remove("PLOT_APP_NAME");
        matchingSettings.remove("PLOT_APP_VERSION");
        // Monitoring is cleared before the settings reset; geofences are registered again by the
        // next match run.
        geofenceMonitor.clearMonitoring(tracker);
        ((SettingsRepository) settings).remove("PLOT_LOCATION_TIMESTAMP");
        ((SettingsRepository) settings).remove("PLOT_LAST_MATCH_TIMESTAMP");
        ((SettingsRepository) settings).helper.getDatabase().delete("properties", null, null);
        ((SettingsRepository) settings).remove("PLOT_NOTIFICATIONS_TIMESTAMP");
        ((SettingsRepository) settings).remove("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
        ((SettingsRepository) settings).setNotificationsForceUpdate(true);
        ((SettingsRepository) settings).putInt("PLOT_NOTIFICATION_FAILURE_COUNT", 0);
    }

    /**
     * Same flow as onRefreshJob but tagged as a transition, with the trace trigger recorded as
     * SLC.
     */
    public void onTransition(OperationTracker tracker, Option<PlotContext> debugContext) {
        contextRegistry.acquire(debugContext);
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.SLC);
        doMatchRun(false, false, false, TriggerSource.TRIGGER_TRANSITION, tracker, None.getInstance(), debugContext);
        contextRegistry.release(debugContext);
    }

    /**
     * Registers significant location changes using the stored distance, 100000 if unset.
     * Background location counts as enabled when PLOT_BACKGROUND_LOCATION_ENABLED is unset, so
     * only an explicit false skips registration.
     */
    public final void registerSignificantLocationChanges(OperationTracker tracker, Option<PlotContext> debugContext) {
        int distance = ((SettingsRepository) settings)
                .getInt("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").getOrElse(100000);
        if (((SettingsRepository) settings).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED")
                .getOrElse(Boolean.TRUE)) {
            significantChangeTrigger.register(distance, tracker);
        } else {
            Logger.log(context, debugContext, "GeofenceMatchService",
                    "Not registering slc. Background location is not enabled.");
        }
    }

    @Override
    public void onDataUpdateJob(OperationTracker tracker, Option<PlotContext> debugContext) {
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.JOB);
        contextRegistry.acquire(debugContext);
        doMatchRun(false, false, true, TriggerSource.TRIGGER_JOB, tracker, None.getInstance(), debugContext);
        contextRegistry.release(debugContext);
    }

    @Override
    public void update(OperationTracker tracker, Option<PlotContext> debugContext) {
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.FORCED);
        triggerController.start();
        doMatchRun(true, true, false, TriggerSource.TRIGGER_ACTION, tracker, None.getInstance(), debugContext);
    }

    /**
     * Matching step that runs once a location result exists. With no fix it only records the
     * failure flags and passes None for both monitoring lists. With a fix it loads nearby
     * candidates, splits triggered ones into offer, entered and dwelling sets, works out exits,
     * offers the rest, then finds the geofences to monitor and schedules the next dwell check.
     * Both branches end by updating the geofence monitor and the activity detector registration.
     */
    public static void performGeofenceMatching(GeofenceMatchService service, Option locationOption, OperationTracker tracker,
            Option debugContext) {
        Option geofencesToMonitor;
        Option expandedGeofencesToMonitor;
        if (locationOption.isEmpty()) {
            geofencesToMonitor = None.getInstance();
            expandedGeofencesToMonitor = None.getInstance();
            // Distinguishes a missing fine-location permission from other location failures; both
            // flags are reset to false when a location is present.
            boolean permissionMissing = !((PermissionChecker) service.permissionChecker).hasFineLocation();
            ((MatchRunNotifier) service.matchRunNotifier).setLocationPermissionFailed(permissionMissing);
            ((MatchRunNotifier) service.matchRunNotifier).setLocationFailed(true);
        } else {
            ((ContextualPageReceiver) service.contextualPageReceiver).clearCachedPage(RegionType.GEOFENCE);
            ((MatchRunNotifier) service.matchRunNotifier).setLocationPermissionFailed(false);
            ((MatchRunNotifier) service.matchRunNotifier).setLocationFailed(false);
            LocationWithAccuracy location = (LocationWithAccuracy) locationOption.get();
            GeofenceMatcher matcher = service.matcher;
            Logger.log(matcher.context, debugContext, "GeofenceMatching", "Checking for geofence matches.");
            ((MatchRunNotifier) matcher.matchRunNotifier).clearLatestMatchRun(RegionType.GEOFENCE);
            ((MatchRunNotifier) matcher.matchRunNotifier).recentLocations.push(location);
            // insideIds are the active geofence notifications; dwellingIds come from
            // loadUserLeftIds. Their union is passed to findNearest so those regions are loaded as
            // well.
            Set<String> insideIds = ((NotificationRegionStore) matcher.regionStateStore).loadActiveNotifications(RegionType.GEOFENCE);
            NotificationRegionStore regionStore = (NotificationRegionStore) matcher.regionStateStore;
            Set<String> dwellingIds = regionStore.loadUserLeftIds(regionStore.databaseHelper.getDatabase(),
                    RegionType.GEOFENCE);
            // Start time for the find_nearest_query_ms metric, measured around the first
            // findNearest call.
            long currentTimeMillis = System.currentTimeMillis();
            // Regions the device is already inside or dwelling in are loaded after the nearest
            // ones wherever they are, so they stay candidates and can produce exits.
            AbstractCollection<String> knownIds = new HashSet<>();
            knownIds.addAll(insideIds);
            knownIds.addAll(dwellingIds);
            CommonMatchingService matchingService = (CommonMatchingService) matcher.matchingService;
            tracker.begin("CommonMatchingService");
            DebugAwareService matchingCallback = new DebugAwareService(matchingService, tracker);
            // Loads up to 100 nearest geofence notifications plus the known ids, giving the
            // candidates checked below.
            List<CampaignNotification> nearest = ((NotificationStore) matcher.notificationStore)
                    .findNearest(location, 100, true, RegionType.GEOFENCE, knownIds, matchingCallback);
            PerformanceTracer queryTracer = matcher.performanceTracer;
            long queryDuration = System.currentTimeMillis() - currentTimeMillis;
            // The metric is written only while tracing is enabled, and any exception from the
            // trace is caught so matching continues.
            try {
                if (queryTracer.enabled) {
                    queryTracer.trace.putMetric("find_nearest_query_ms", queryDuration);
                }
            } catch (Exception e) {
                e.getMessage();
            }
            HashSet toOffer = new HashSet<>();
            HashSet<CampaignNotification> entered = new HashSet<>();
            HashSet<CampaignNotification> dwelling = new HashSet<>();
            // Each candidate is checked once: being inside or dwelling counts as already inside
            // for shouldTrigger. Triggered contextual pages are recorded with the receiver and
            // never offered; other triggered notifications are split into the offer, entered and
            // dwelling sets. Every candidate's result is recorded, triggered or not.
            for (CampaignNotification notification : nearest) {
                boolean isInsideRegion = insideIds.contains(notification.getUniqueId());
                boolean isDwelling = dwellingIds.contains(notification.getUniqueId());
                boolean accurateEnough = matcher.isAccurateEnough(location, notification);
                boolean triggered = matcher.shouldTrigger(notification, location, isInsideRegion || isDwelling, accurateEnough,
                        debugContext);
                if (triggered) {
                    if (notification.contextualPage) {
                        ((ContextualPageReceiver) matcher.contextualPageReceiver).recordTrigger(notification, debugContext);
                    } else {
                        PlotHelpers.partitionNotification(notification, toOffer, entered, dwelling);
                    }
                }
                // A notification marked triggerOnExit is recorded as a non-enter match result.
                boolean enterTrigger = !notification.triggerOnExit;
                ((MatchRunNotifier) matcher.matchRunNotifier).recordMatchResult(notification, triggered, enterTrigger, accurateEnough, location,
                        RegionType.GEOFENCE);
            }
            // leftIds starts as the stored entered ids and loses each id entered again this run.
            // For example, stored {A, B, C} with only A entered now leaves {B, C}.
            Set enteredIds = ((NotificationRegionStore) matcher.regionStateStore).loadEntered(RegionType.GEOFENCE);
            HashSet<String> leftIds = new HashSet<String>(enteredIds);
            HashSet<String> stillEnteredIds = new HashSet<>();
            for (CampaignNotification notification : entered) {
                leftIds.remove(notification.getUniqueId());
                stillEnteredIds.add(notification.getUniqueId());
                notification.getUniqueId();
            }
            // Regions that were entered earlier but did not trigger again: check whether they were left
            ArrayList exited = new ArrayList<>();
            // An id is kept as entered only if it matches a nearest candidate with triggerOnExit
            // that still passes shouldTrigger as inside; such a candidate that fails becomes an
            // exit. Ids with no such candidate are left out of stillEnteredIds and so drop from
            // the stored set.
            for (String id : leftIds) {
                for (CampaignNotification notification : nearest) {
                    if (notification.getUniqueId().equals(id) && notification.triggerOnExit) {
                        if (matcher.shouldTrigger(notification, location, true, matcher.isAccurateEnough(location, notification),
                                debugContext)) {
                            stillEnteredIds.add(id);
                        } else {
                            exited.add(notification);
                        }
                    }
                }
            }
            ((NotificationRegionStore) matcher.regionStateStore).saveEntered(stillEnteredIds, RegionType.GEOFENCE);
            // Exits and dwelling notifications that pass filterDwellingNotifications join the
            // offers; whatever filterPending returns is then removed from the offer set.
            toOffer.addAll(exited);
            toOffer.addAll(((CommonMatchingService) matcher.matchingService).filterDwellingNotifications(dwelling, RegionType.GEOFENCE));
            toOffer.removeAll(((NotificationRegionStore) matcher.regionStateStore)
                    .filterPending((Collection) toOffer, RegionType.GEOFENCE));
            // With offers, matchNotifications receives the list built by
            // partitionNotificationsByFlag. With none, the offer metric is 0 and completeMatchRun
            // marks the geofence run as done.
            if (!toOffer.isEmpty()) {
                List<CampaignNotification> offered = PlotHelpers.partitionNotificationsByFlag(toOffer);
                PerformanceTracer offerTracer = matcher.performanceTracer;
                int size = offered.size();
                try {
                    if (offerTracer.enabled) {
                        offerTracer.trace.putMetric("notifications_offered_per_matchrun", size);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                ((CommonMatchingService) matcher.matchingService).matchNotifications(offered, tracker, debugContext);
            } else {
                PerformanceTracer offerTracer = matcher.performanceTracer;
                try {
                    if (offerTracer.enabled) {
                        offerTracer.trace.putMetric("notifications_offered_per_matchrun", 0);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                ((MatchRunNotifier) matcher.matchRunNotifier).completeMatchRun(RegionType.GEOFENCE);
            }
            // The geofence trace ends here, after offering and before the monitoring lists are
            // built, so monitoring work is outside its timing.
            PerformanceTracer runTracer = matcher.performanceTracer;
            try {
                if (runTracer.enabled) {
                    runTracer.trace.stop();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            // Second lookup, for monitoring: up to PLOT_MAX_GEOFENCES_MONITORED nearest geofences
            // (100 if unset) plus the currently inside and loadUserLeftIds regions.
            Set<String> serviceInsideIds =
                    ((NotificationRegionStore) service.regionStateStore).loadActiveNotifications(RegionType.GEOFENCE);
            // Regions that are inside or dwelling are loaded after the nearest ones, so they do
            // not take up slots in the PLOT_MAX_GEOFENCES_MONITORED limit (default 100).
            AbstractCollection<String> knownMonitoringIds = new HashSet<>();
            knownMonitoringIds.addAll(serviceInsideIds);
            NotificationRegionStore serviceRegionStore = (NotificationRegionStore) service.regionStateStore;
            knownMonitoringIds.addAll(serviceRegionStore.loadUserLeftIds(
                    serviceRegionStore.databaseHelper.getDatabase(), RegionType.GEOFENCE));
            GeofenceMatcher monitorMatcher = service.matcher;
            int maxMonitored = ((SettingsRepository) monitorMatcher.settings)
                    .getInt("PLOT_MAX_GEOFENCES_MONITORED").getOrElse(100);
            tracker.begin("NotificationsLoaded");
            NotificationsLoadedListener loadedCallback = new NotificationsLoadedListener(monitorMatcher.context, tracker);
            List<CampaignNotification> toMonitor = ((NotificationStore) monitorMatcher.notificationStore)
                    .findNearest(location, maxMonitored, false, RegionType.GEOFENCE, knownMonitoringIds,
                            loadedCallback);
            ArrayList regular = new ArrayList<>();
            ArrayList expanded = new ArrayList<>();
            // Sorts monitored geofences into two lists: currently inside ones go to expanded
            // unchanged, exit-triggered ones with a match range go to expanded with a larger
            // radius, and all others go to regular.
            for (CampaignNotification notification : toMonitor) {
                String key = notification.getUniqueId();
                if (serviceInsideIds.contains(key)) {
                    expanded.add(notification);
                    continue;
                }
                if (notification.triggerOnExit && notification.matchRange.isDefined()) {
                    if (notification.matchRange.isDefined()) {
                        // Exit geofences are monitored with a margin of 10% of the radius, at least 50 and at most 250
                        int radius = notification.matchRange.get().intValue()
                                + Math.max(50, Math.min(notification.matchRange.get().intValue() / 10, 250));
                        Some<Integer> expandedRadius = new Some<>(radius);
                        // A copy whose match range is replaced by the enlarged radius; every other
                        // field is passed through from the original.
                        expanded.add(new CampaignNotification(notification.campaignId, notification.regionId,
                                notification.location, notification.majorId, notification.minorId,
                                notification.message, notification.timespans, notification.data,
                                notification.regionLabel, expandedRadius, notification.triggerOnExit,
                                notification.dwellingMinutes, notification.cooldownGroups, notification.landingPageNotification,
                                notification.geotrigger, notification.appLinkNotification, notification.contextualPage, notification.segmentationIds,
                                notification.segmentationProperties, notification.internalId, notification.experimentId,
                                notification.variantId, notification.properties, notification.triggerProperties,
                                notification.isPolygon));
                        continue;
                    }
                    expanded.add(notification);
                    continue;
                }
                regular.add(notification);
            }
            ServiceDependencies dwellingScheduler = service.dwellingScheduler;
            // Reads the earliest expires value in the dwelling table. Values are stored in seconds
            // and converted to milliseconds below. The cursor is closed in the finally block even
            // if reading fails.
            Cursor cursor = ((NotificationRegionStore) dwellingScheduler.regionStore).databaseHelper.getDatabase()
                    .query("notification_dwelling", new String[]{"MIN(expires)"}, null, null, null, null, null);
            Option nextExpiry;
            try {
                if (cursor.moveToFirst()) {
                    Long expiresMillis = cursor.getLong(0) * 1000L;
                    nextExpiry = new Some<>(expiresMillis);
                } else {
                    nextExpiry = None.getInstance();
                }
            } finally {
                cursor.close();
            }
            // Wake up again when the earliest dwelling period expires
            if (!nextExpiry.isEmpty()) {
                long time = new Date().getTime();
                // Rounds the remaining time up to whole seconds: an expiry 2500 ms ahead gives
                // ceil(2.5) = 3. Expiries already past give zero or less and schedule nothing.
                long seconds = (long) Math.ceil(((Long) nextExpiry.get() - time) / 1000.0F);
                nextExpiry.get();
                if (seconds > 0L) {
                    dwellingScheduler.triggerController.scheduleDwellCheck(seconds);
                }
            }
            // Both lists are wrapped in Some even when empty; only the no-location branch passes
            // None.
            geofencesToMonitor = new Some<>(regular);
            expandedGeofencesToMonitor = new Some<>(expanded);
        }
        // Reached on both paths, so the monitor always receives the latest location result, even
        // when no fix was obtained.
        service.geofenceMonitor.onLocationFound(locationOption, geofencesToMonitor, expandedGeofencesToMonitor, tracker);
        service.activityDetector.updateRegistration(tracker, debugContext);
    }

    /**
     * The one place matchRunning is cleared; it then runs the callback with the tracker. The
     * timestamp is written only when updateTimestamp is true, and doMatchRunWithoutDelay's early
     * exits pass false.
     */
    public final void finishMatchRun(Boolean updateTimestamp, Callback callback, OperationTracker tracker) {
        if (updateTimestamp) {
            long time = new Date().getTime();
            ((SettingsRepository) settings).putLong("PLOT_LAST_MATCH_TIMESTAMP", time);
        }
        matchRunning = false;
        callback.accept(tracker);
    }

    /**
     * Starts the sync stage of a run. The key refresh happens only when both the consumer and a
     * stored public key exist. Without a location, the status is marked failed and only a
     * send-events sync is requested. With one, a notification update is requested through
     * ThrottledUpdateCheck, which receives the location and force flag. Each path hands the
     * location option, tracker and callback to its own callback class.
     */
    public static void performDataUpdate(GeofenceMatchService service, Option locationOption, boolean force,
            TriggerSource triggerType, OperationTracker tracker, Callback callback, Option debugContext) {
        if (!service.publicKeyConsumer.isEmpty()) {
            Option<String> publicKey = ((SettingsRepository) service.settings).getString("PLOT_PUBLIC_KEY");
            if (!publicKey.isEmpty()) {
                service.publicKeyConsumer.get().refreshToken(publicKey.get());
            }
        }
        // The tracker operation and context acquired here stay open after this method returns;
        // both are handed to the sync callbacks.
        tracker.begin("GeofenceMatchService_performDataUpdate");
        service.contextRegistry.acquire(debugContext);
        if (locationOption.isEmpty()) {
            service.matchStatus.status = "LOCATION_UPDATE_FAILED";
            GeofenceMatchCallback sendCallback = new GeofenceMatchCallback(service, locationOption, tracker, callback);
            BasicNotificationService basicService = (BasicNotificationService) service.notificationService;
            basicService.requestSync(sendCallback, "sendEventsIfNeeded",
                    new OldEventCheck(basicService, triggerType, debugContext), debugContext);
        } else {
            LocationWithAccuracy location = (LocationWithAccuracy) locationOption.get();
            DataUpdateMatchCallback updateCallback = new DataUpdateMatchCallback(service, locationOption, tracker,
                    callback);
            BasicNotificationService basicService = (BasicNotificationService) service.notificationService;
            basicService.requestSync(updateCallback, "updateNotificationsIfNeeded",
                    new ThrottledUpdateCheck(basicService, triggerType, debugContext, location, force),
                    debugContext);
        }
    }

    /**
     * Entry point for every trigger. A call while another run holds matchRunning returns at once,
     * so its callback is never run. Callback.NONE stands in when no callback is given.
     */
    public final void doMatchRun(boolean force, boolean delayed, boolean forceDataUpdate, TriggerSource triggerType,
            OperationTracker tracker, Option<Callback> callbackOption, Option<PlotContext> debugContext) {
        if (matchRunning) {
            return;
        }
        matchRunning = true;
        Callback callback = callbackOption.getOrElse(Callback.NONE);
        // Delayed runs wait updateDelay milliseconds on the database thread. The tracker and session
        // opened here are closed in the finally block once the run has executed.
        if (delayed) {
            tracker.begin("GeofenceMatchService_doMatchRun");
            contextRegistry.acquire(debugContext);
            DatabaseWork work = new DatabaseWork() {
                @Override
                public void execute() {
                    try {
                        GeofenceMatchService.this.doMatchRunWithoutDelay(force, forceDataUpdate, triggerType, tracker,
                                callback, debugContext);
                    } finally {
                        tracker.end("GeofenceMatchService");
                        GeofenceMatchService.this.contextRegistry.release(debugContext);
                    }
                }
            };
            ((DatabaseThreadRunner) this.databaseThread).enqueueDelayed(work, this.updateDelay);
        } else {
            doMatchRunWithoutDelay(force, forceDataUpdate, triggerType, tracker, callback, debugContext);
        }
    }

    /**
     * Applies three gates in order: PLOT_SERVICE_ENABLED (false if unset), background location
     * (skipped for foreground triggers) and the throttle (skipped when force is true). Each early
     * exit calls finishMatchRun without touching the timestamp, so matchRunning is cleared and the
     * callback still runs.
     */
    public final void doMatchRunWithoutDelay(boolean force, boolean forceDataUpdate, TriggerSource triggerType,
            OperationTracker tracker, Callback callback, Option<PlotContext> debugContext) {
        boolean serviceEnabled = ((SettingsRepository) settings).getBoolean("PLOT_SERVICE_ENABLED")
                .getOrElse(Boolean.FALSE);
        boolean tooSoon = false;
        if (!serviceEnabled) {
            Logger.log(context, debugContext, "GeofenceMatchService",
                    "Not performing matches. Plot is disabled.");
            finishMatchRun(Boolean.FALSE, callback, tracker);
            return;
        }
        if (!((SettingsRepository) settings).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED")
                .getOrElse(Boolean.TRUE) && !triggerType.equals(TriggerSource.TRIGGER_FOREGROUND)) {
            Logger.log(context, debugContext, "GeofenceMatchService",
                    "Not performing matches. Background location is not enabled.");
            finishMatchRun(Boolean.FALSE, callback, tracker);
            return;
        }
        if (!force) {
            Option<Long> lastMatch = ((SettingsRepository) settings).getLong("PLOT_LAST_MATCH_TIMESTAMP");
            if (!lastMatch.isEmpty()) {
                long lastMatchTime = lastMatch.get().longValue();
                // With matchInterval 60000 and a last match 30 s ago, 30000 < 60000 makes the run
                // too soon; emulator testing lowers the threshold to 1000 ms. Math.abs also treats
                // a timestamp up to that far in the future as too soon.
                if (Math.abs(lastMatchTime - new Date().getTime())
                        < (((SettingsRepository) settings).getBoolean("PLOT_EMULATOR_TESTING")
                        .getOrElse(Boolean.FALSE).booleanValue() ? 1000L : matchInterval)) {
                    tooSoon = true;
                }
            }
            if (tooSoon) {
                finishMatchRun(Boolean.FALSE, callback, tracker);
                return;
            }
        }
        // The timestamp is written before the location is requested, so unforced triggers arriving
        // while the location request is pending are throttled against this run.
        long time = new Date().getTime();
        ((SettingsRepository) settings).putLong("PLOT_LAST_MATCH_TIMESTAMP", time);
        tracker.begin("GeofenceMatchService_doMatchRunWithoutDelay");
        contextRegistry.acquire(debugContext);
        // Runs when the location request finishes. The fix is recorded before the data update and
        // sent out after it. The tracker operation and context opened just above are closed in the
        // finally block even if a step throws.
        LocationResultCallback locationCallback = new LocationResultCallback() {
            @Override
            public void onLocation(Option<LocationWithAccuracy> location) {
                try {
                    GeofenceMatchService.recordLocation(GeofenceMatchService.this, location, debugContext);
                    GeofenceMatchService.performDataUpdate(GeofenceMatchService.this, location, forceDataUpdate,
                            triggerType, tracker, callback, debugContext);
                    PlotHelpers.sendNewLocation(location, GeofenceMatchService.this.context, tracker);
                } finally {
                    tracker.end("GeofenceMatchService_doMatchRunWithoutDelay");
                    GeofenceMatchService.this.contextRegistry.release(debugContext);
                }
            }
        };
        this.locationProvider.requestLocation(locationCallback, debugContext);
    }

    /**
     * Logs the location result and, when a fix exists, appends it to the location history after
     * trimming old rows. The location-acquired event is logged in both cases, with the option
     * itself passed on.
     */
    public static void recordLocation(GeofenceMatchService service, Option locationOption, Option debugContext) {
        if (locationOption.isEmpty()) {
            Logger.log(service.context, debugContext, "GeofenceMatchService",
                    "Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available.");
        } else {
            LocationWithAccuracy location = (LocationWithAccuracy) locationOption.get();
            Logger.log(service.context, debugContext, "GeofenceMatchService",
                    "Got location: %.4f,%.4f (%.1f)", Double.valueOf(location.latitude),
                    Double.valueOf(location.longitude), Float.valueOf(location.accuracy));
            LocationHistory history = (LocationHistory) service.locationHistory;
            SQLiteDatabase database = history.databaseHelper.getDatabase();
            try {
                long entryCount = DatabaseUtils.queryNumEntries(database, "locationhistory");
                // The cap is the larger of maxEntries and sampleCount. With 50 rows and a cap of
                // 50, 50 - 50 + 1 = 1 oldest row by rowid is deleted, so the insert brings the
                // table back to 50.
                long limit = Math.max(history.maxEntries, history.sampleCount);
                // Drop the oldest rows so the history stays below its limit
                if (entryCount >= limit) {
                    database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
                            + (entryCount - limit + 1L) + ")");
                }
                ContentValues values = new ContentValues();
                values.put("timestamp", Long.valueOf(new Date().getTime()));
                values.put("latitude", Double.valueOf(location.latitude));
                values.put("longitude", Double.valueOf(location.longitude));
                values.put("accuracy", Float.valueOf(location.accuracy));
                database.insert("locationhistory", null, values);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        service.eventManager.logLocationAcquired(new Date(), locationOption, debugContext);
    }

    /**
     * Runs an unforced, undelayed match tagged as a geofence trigger. Unlike the job handlers, no
     * context is acquired around the call.
     */
    public void onGeofencesTriggered(Set<String> geofenceIds, OperationTracker tracker,
            Option<PlotContext> debugContext) {
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.MONITORED_GEOFENCE);
        doMatchRun(false, false, false, TriggerSource.TRIGGER_GEOFENCE, tracker, None.getInstance(), debugContext);
    }

    /**
     * The push gets its own context, released whether or not handlePush accepted it. Only an
     * accepted push starts a run, which is forced, so it bypasses the throttle.
     */
    public void onPushReceived(PushMessage message, OperationTracker tracker) {
        Option<PlotContext> debugContext = contextRegistry.createContext(TriggerSource.TRIGGER_PUSH, GeofenceMatchService.class);
        if (((BasicNotificationService) notificationService).handlePush(message, debugContext)) {
            performanceTracer.startGeofenceTrace();
            performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.PUSH);
            doMatchRun(true, false, false, TriggerSource.TRIGGER_PUSH, tracker, None.getInstance(), debugContext);
        }
        contextRegistry.release(debugContext);
    }

    /**
     * Runs an unforced, undelayed match tagged as a significant location change.
     */
    public void onSignificantLocationChange(OperationTracker tracker, SQLiteDatabase database,
            Option<PlotContext> debugContext) {
        performanceTracer.startGeofenceTrace();
        performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.SLC);
        doMatchRun(false, false, false, TriggerSource.TRIGGER_SLC, tracker, None.getInstance(), debugContext);
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("plot.internal.get_status");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        if ("plot.internal.get_status".equals(intent.getAction())) {
            String replyToClass = intent.getStringExtra("replyToClass");
            String status = matchStatus.status;
            Intent response = new Intent("plot.internal.get_status_response");
            response.setComponent(new ComponentName(context, replyToClass));
            response.putExtra("status", status);
            context.sendBroadcast(response);
        }
    }
}
