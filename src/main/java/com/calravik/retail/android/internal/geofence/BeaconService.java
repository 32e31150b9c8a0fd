/*
 * Drives beacon monitoring and beacon match runs. Lifecycle callbacks either rebuild the set of
 * monitored beacon UUIDs from settings (start, onRefreshJob) or stop the monitor (stop, restart,
 * invalidate), while onDataUpdateJob and update do nothing. When the monitor reports entered and
 * exited beacons, onExternalTrigger requests the current location. The location callback loads
 * nearby candidate notifications, sorts them into entered, exited and pending sets using stored
 * active, dwelling and entered ids, saves the new entered ids and hands the rest to the matching
 * service. The plot context is acquired before the asynchronous location request and released in
 * the callback, and the tracker's "BeaconService" entry is begun before the request and ended in
 * the callback.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.TriggerListener;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.ContextualPageReceiver;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.ServiceMarker;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.TriggerCallback;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.listener.MatchListener;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BeaconService implements MatchListener, TriggerCallback, TriggerListener, Listener {
    public final Context context;

    public final DatabaseMarker contextualPageReceiver;

    public final Formatter settings;

    public final ServiceMarker matcher;

    public final LocationRequester locationRequester;

    /**
     * Empty when no beacon monitor exists; updateMonitoring and stopMonitoring then return at
     * once.
     */
    public final Option<TriggerSink> beaconMonitor;

    public final NotificationLookup contextRegistry;


    public BeaconService(Option<TriggerSink> beaconMonitor, Formatter settings,
                  ServiceMarker matcher, LocationRequester locationRequester,
                  Context context, NotificationLookup contextRegistry, DatabaseMarker contextualPageReceiver) {
        this.beaconMonitor = beaconMonitor;
        this.settings = settings;
        this.matcher = matcher;
        this.locationRequester = locationRequester;
        this.context = context;
        this.contextRegistry = contextRegistry;
        this.contextualPageReceiver = contextualPageReceiver;
    }

    @Override
    public void invalidate(OperationTracker tracker) {
        stopMonitoring(tracker);
    }

    @Override
    public void stop(OperationTracker tracker) {
        stopMonitoring(tracker);
    }

    @Override
    public void start(OperationTracker tracker, Option<PlotContext> plotContext) {
        updateMonitoring(tracker, plotContext);
    }

    /**
     * Does nothing here, so a data update does not change which beacons are monitored.
     */
    @Override
    public void onDataUpdateJob(OperationTracker tracker, Option<PlotContext> plotContext) {
    }

    @Override
    public void onRefreshJob(OperationTracker tracker, Option<PlotContext> plotContext) {
        // Holds the plot context while updateMonitoring runs and releases it right after.
        contextRegistry.acquire(plotContext);
        updateMonitoring(tracker, plotContext);
        contextRegistry.release(plotContext);
    }

    @Override
    public void update(OperationTracker tracker, Option<PlotContext> plotContext) {
    }

    /**
     * Only stops monitoring; in this class, monitoring resumes when start or onRefreshJob runs
     * updateMonitoring again.
     */
    @Override
    public void restart(OperationTracker tracker, Option<PlotContext> plotContext) {
        stopMonitoring(tracker);
    }

    /**
     * Checks in order that a monitor exists, that PLOT_SERVICE_ENABLED and then
     * PLOT_BACKGROUND_LOCATION_ENABLED are not false, and finally either monitors the stored
     * beacon UUIDs or stops monitoring when there are none.
     */
    public final void updateMonitoring(OperationTracker tracker, Option<PlotContext> plotContext) {
        if (beaconMonitor.isEmpty()) {
            return;
        }

        // getOrElse(TRUE) treats an unset flag as enabled, so only an explicit false stops the
        // update here.
        if (!((SettingsRepository) settings).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE)) {
            Logger.log(context, None.getInstance(), "BeaconService",
                    "Not performing beacon monitoring. Because Plot is disabled.");
            return;
        }

        if (!((SettingsRepository) settings).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED")
                .getOrElse(Boolean.TRUE)) {
            Logger.log(context, plotContext, "BeaconService",
                    "Not performing beacon monitoring. Background location is not enabled.");
            return;
        }

        Set<String> beaconUUIDs = ((SettingsRepository) settings).getBeaconUuids();

        // An empty UUID set stops the monitor instead of registering an empty region list.
        if (beaconUUIDs.isEmpty()) {
            Logger.log(context, plotContext, "BeaconService",
                    "stop monitoring beacons");
            stopMonitoring(tracker);
        } else {
            Logger.log(context, plotContext, "BeaconService",
                    "monitoring beacon UUIDs: %s", beaconUUIDs);

            // A set, so two strings that differ only in dashes, such as one in canonical form and
            // one without dashes, end up as a single UUID.
            Set<UUID> uuids = new HashSet<>(beaconUUIDs.size());

            for (String uuidStr : beaconUUIDs) {
                // Normalise to the canonical 8-4-4-4-12 UUID form
                uuidStr = uuidStr.replace("-", "");
                // Any entry that is not 32 characters long once dashes are removed throws and
                // aborts the whole update, so no regions are registered by this call. A
                // 36-character canonical string passes, because 32 characters remain; a
                // 31-character one throws.
                if (uuidStr.length() != 32) {
                    throw new IllegalArgumentException("Length must be 32");
                }
                // Rebuilds the string from fixed slices, e.g. 0123456789abcdef0123456789abcdef
                // becomes 01234567-89ab-cdef-0123-456789abcdef, which UUID.fromString then parses.
                uuidStr = uuidStr.substring(0, 8) + "-" +
                        uuidStr.substring(8, 12) + "-" +
                        uuidStr.substring(12, 16) + "-" +
                        uuidStr.substring(16, 20) + "-" +
                        uuidStr.substring(20, 32);
                UUID uuid = UUID.fromString(uuidStr);
                uuids.add(uuid);
            }

            // All normalised UUIDs go to the monitor in one call, together with the tracker and
            // plot context.
            beaconMonitor.get().monitorRegions(uuids, tracker, plotContext);
        }
    }

    /**
     * Handles one monitor event, where entered and exited hold the beacons reported in it. It
     * returns early when Plot is disabled. Otherwise it creates a TRIGGER_BEACON context and, if a
     * location requester exists, runs the whole match inside the location callback.
     */
    public void onExternalTrigger(final Collection<IBeacon> entered, final Collection<IBeacon> exited,
                                  final OperationTracker tracker) {

        if (!((SettingsRepository) settings).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(Boolean.TRUE)) {
            Logger.log(context, None.getInstance(), "BeaconService",
                    "There was an external trigger but Plot is disabled.");
            return;
        }

        final Option<PlotContext> plotContext = contextRegistry.createContext(
                TriggerSource.TRIGGER_BEACON, BeaconService.class);

        Logger.log(context, plotContext, "BeaconService",
                "new beacon triggers. Entered: %s, Exited %s", entered.toString(), exited.toString());

        // With no locationRequester, no match runs and the tracker is never begun; only the
        // release below runs.
        if (locationRequester != null) {

            // Paired with tracker.end("BeaconService") inside the callback, which runs whether or
            // not a location was found.
            tracker.begin("BeaconService");

            // Acquired for the asynchronous request; the callback releases it once its work is
            // done.
            contextRegistry.acquire(plotContext);
            locationRequester.requestLocation(new LocationResultCallback() {
                        @Override
                        public void onLocation(Option<LocationWithAccuracy> location) {
                            // A match needs a location: with one, the cached beacon contextual
                            // page is cleared and the run proceeds; without one, only a log line
                            // is written.
                            if (location.isDefined()) {
                                ((ContextualPageReceiver) contextualPageReceiver).clearCachedPage(RegionType.BEACON);

                                Logger.log(context, plotContext, "BeaconService",
                                        "running beacon matches for location: %s", location.get().toString());

                                // The matcher is read as a RuleFilter, whose public fields supply
                                // the stores, services, receivers and tracer for the rest of the
                                // run.
                                RuleFilter matching = (RuleFilter) matcher;
                                LocationWithAccuracy currentLocation = location.get();
                                Logger.log(matching.context, plotContext, "BeaconMatching",
                                        "Found %d beacons entered, %d exited", entered.size(), exited.size());
                                try {
                                    // A Firebase Performance trace starts only when tracing is
                                    // enabled. Every tracing call in this run is wrapped in
                                    // try/catch, so a tracing failure cannot stop the match.
                                    if (matching.performanceTracer.enabled) {
                                        (matching.performanceTracer.trace = FirebasePerformance.getInstance()
                                                .newTrace("beacon_match_run_trace")).start();
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                ((MatchRunNotifier) matching.matchRunNotifier).clearLatestMatchRun(RegionType.BEACON);

                                NotificationRegionStore regionStore = (NotificationRegionStore) matching.regionStore;
                                // Both id sets are loaded before the candidate query. The dwelling
                                // ids are read at the current UTC time from the store's clock, and
                                // both sets decide exit matches below.
                                Set<String> activeIds = regionStore.loadActiveNotifications(RegionType.BEACON);
                                Set<String> recentIds = regionStore.loadDwellingIds(regionStore.clock.getUtcCalendar().getTime(),
                                        RegionType.BEACON);
                                // The union of active and dwelling ids, passed to findNearest as
                                // knownIds.
                                HashSet<String> knownIds = new HashSet<>();
                                knownIds.addAll(activeIds);
                                knownIds.addAll(recentIds);

                                Logger.log(matching.context, plotContext, "BeaconMatching",
                                        "Checking for beacon matches.");
                                // Only the findNearest call is timed; the duration is reported as
                                // the find_nearest_query_ms metric.
                                long startTime = System.currentTimeMillis();
                                CommonMatchingService matchingService = (CommonMatchingService) matching.matchingService;
                                tracker.begin("CommonMatchingService");
                                DebugAwareService matchingCallback =
                                        new DebugAwareService(matchingService, tracker);
                                // Candidate beacon notifications around the current location;
                                // knownIds and a DebugAwareService wrapping the matching service
                                // and tracker are handed to the store.
                                List<CampaignNotification> candidates = matching.notificationStore.findNearest(currentLocation,
                                        100, true, RegionType.BEACON, knownIds, matchingCallback);
                                long queryDuration = System.currentTimeMillis() - startTime;
                                try {
                                    if (matching.performanceTracer.enabled) {
                                        matching.performanceTracer.trace.putMetric("find_nearest_query_ms", queryDuration);
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                // partitionNotification spreads entered notifications over
                                // toOffer, enteredMatches and pendingMatches. exitedMatches
                                // collects exit candidates from the three branches below.
                                HashSet<CampaignNotification> toOffer = new HashSet<>();
                                HashSet<CampaignNotification> enteredMatches = new HashSet<>();
                                HashSet<CampaignNotification> pendingMatches = new HashSet<>();
                                HashSet<CampaignNotification> exitedMatches = new HashSet<>();
                                // Entered beacons are checked first, so a notification matching a
                                // beacon in both entered and exited counts as entered.
                                for (CampaignNotification notification : candidates) {
                                    boolean isEntered = matching.matchesAny(notification, entered);
                                    if (isEntered) {
                                        // Contextual-page notifications are only recorded with the
                                        // page receiver and never reach the offer sets.
                                        if (notification.contextualPage) {
                                            ((ContextualPageReceiver) matching.pageReceiver)
                                                    .recordTrigger(notification, plotContext);
                                        } else {
                                            PlotHelpers.partitionNotification(notification, toOffer, enteredMatches,
                                                    pendingMatches);
                                        }
                                    } else if (matching.matchesAny(notification, exited)) {
                                        // An exit only counts for an exit-trigger region that is
                                        // still active; otherwise it must have fired recently.
                                        if (notification.triggerOnExit) {
                                            // For example, a triggerOnExit notification whose id
                                            // is only in recentIds is skipped, while a non-exit
                                            // notification with its id in recentIds is kept.
                                            if (activeIds.contains(notification.getCampaignId())) {
                                                exitedMatches.add(notification);
                                            }
                                        } else if (recentIds.contains(notification.getCampaignId())) {
                                            exitedMatches.add(notification);
                                        }
                                    } else if (activeIds.contains(notification.getCampaignId())
                                            || recentIds.contains(notification.getCampaignId())) {
                                        // A candidate that matches neither entered nor exited
                                        // beacons still counts as exited whenever its id is active
                                        // or dwelling.
                                        exitedMatches.add(notification);
                                    }
                                    ((MatchRunNotifier) matching.matchRunNotifier).recordMatchResult(notification,
                                            isEntered, !notification.triggerOnExit, true, currentLocation,
                                            RegionType.BEACON);
                                }

                                // Ids triggered earlier that were not entered again in this run
                                Set<String> triggeredIds = ((NotificationRegionStore) matching.regionStore)
                                        .loadEntered(RegionType.BEACON);
                                // Copied so that removing ids does not modify the set the store
                                // returned.
                                HashSet<String> previouslyTriggered = new HashSet<>(triggeredIds);
                                HashSet<String> enteredIds = new HashSet<>();
                                // Removes this run's entered campaigns from previouslyTriggered
                                // and collects them as the new entered set, so only ids entered
                                // earlier but not now remain.
                                for (CampaignNotification notification : enteredMatches) {
                                    previouslyTriggered.remove(notification.getCampaignId());
                                    enteredIds.add(notification.getCampaignId());
                                    notification.getCampaignId();
                                }
                                ArrayList<CampaignNotification> exitNotifications = new ArrayList<>();
                                // An exit is offered only for an id entered in an earlier run, not
                                // entered now, whose exited notification has triggerOnExit. For
                                // example, earlier {A, B} and now {A}, with B exited and
                                // exit-triggered, offers B.
                                for (String id : previouslyTriggered) {
                                    for (CampaignNotification notification : exitedMatches) {
                                        if (notification.getCampaignId().equals(id) && notification.triggerOnExit) {
                                            exitNotifications.add(notification);
                                        }
                                    }
                                }
                                ((NotificationRegionStore) matching.regionStore)
                                        .saveEntered(enteredIds, RegionType.BEACON);
                                // Offers are built in steps: first the exits, then pending matches
                                // that pass the dwelling filter, and finally anything
                                // filterPending returns is removed from the whole set.
                                toOffer.addAll(exitNotifications);
                                toOffer.addAll(((CommonMatchingService) matching.matchingService)
                                        .filterDwellingNotifications(pendingMatches, RegionType.BEACON));
                                toOffer.removeAll(((NotificationRegionStore) matching.regionStore)
                                        .filterPending(toOffer, RegionType.BEACON));

                                // A non-empty offer set goes to matchNotifications in the order
                                // from partitionNotificationsByFlag; an empty run is closed with
                                // completeMatchRun instead.
                                if (!toOffer.isEmpty()) {
                                    List<CampaignNotification> ordered = PlotHelpers.partitionNotificationsByFlag(toOffer);
                                    Logger.log(matching.context, plotContext, "BeaconMatching",
                                            "Offering %s beacon notifications", ordered.size());
                                    int size = ordered.size();
                                    try {
                                        if (matching.performanceTracer.enabled) {
                                            matching.performanceTracer.trace
                                                    .putMetric("notifications_offered_per_matchrun", size);
                                        }
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                    ((CommonMatchingService) matching.matchingService)
                                            .matchNotifications(ordered, tracker, plotContext);
                                } else {
                                    // Records zero, so a traced run reports this metric even when
                                    // nothing is offered.
                                    try {
                                        if (matching.performanceTracer.enabled) {
                                            matching.performanceTracer.trace
                                                    .putMetric("notifications_offered_per_matchrun", 0);
                                        }
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                    ((MatchRunNotifier) matching.matchRunNotifier)
                                            .completeMatchRun(RegionType.BEACON);
                                }
                                // Stops the trace after either branch.
                                try {
                                    if (matching.performanceTracer.enabled) {
                                        matching.performanceTracer.trace.stop();
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                // Passes the location on after matching; this is reached only when
                                // a location was found.
                                PlotHelpers.sendNewLocation(location, context, tracker);
                            } else {
                                Logger.log(context, plotContext, "BeaconService",
                                        "skipping beacon match because could not find your location");
                            }

                            // Ends the tracker entry and releases the context whether or not
                            // matching ran.
                            tracker.end("BeaconService");

                            contextRegistry.release(plotContext);
                        }
                    },
                    plotContext);
        }

        // Runs as soon as requestLocation returns, and also when no locationRequester exists.
        contextRegistry.release(plotContext);
    }

    /**
     * Does nothing without a monitor; otherwise logs without a plot context and forwards the
     * tracker to the monitor's stopMonitoring.
     */
    public final void stopMonitoring(OperationTracker tracker) {
        if (beaconMonitor.isEmpty()) {
            return;
        }

        Logger.log(context, None.getInstance(), "BeaconService",
                "stopping beacons monitoring");
        beaconMonitor.get().stopMonitoring(tracker);
    }
}
