/*
 * Builds and caches the HMS-backed location components the location layer asks for. Each getter
 * creates its component on the first call and returns that same instance afterward. All components
 * share the context, settings, permissions, context registry and one HmsTaskRunner made in the
 * constructor around the AppConfig. getIntentHandlers calls the needed getters first so that every
 * field it lists has been filled.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.location.TriggerComponent;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Arrays;
import java.util.Collection;

public class ComponentProvider implements TriggerComponent {
    public final Context context;
    /**
     * Passed on as the database thread that task runners, the beacon monitor and the location
     * requester queue work on.
     */
    public final AppConfig databaseThread;
    public final Formatter settings;
    public final Clock clock;
    public final LocationFilter locationFilter;
    public final PerformanceTracer performanceTracker;
    public final HmsTaskRunner taskRunner;
    public final NotificationLookup contextRegistry;
    /**
     * Passed unchanged to the beacon monitor when it is first built.
     */
    public final int beaconCallbackDelay;
    public Permissions permissions;
    /**
     * The fields from here down stay null until their getter is first called, then hold the one
     * shared instance.
     */
    public HmsBeaconMonitor beaconMonitor;
    public AndroidXWorkScheduler workScheduler;
    public GeofenceClient geofenceClient;
    public HmsLocationDao locationDao;
    public HmsQuickSync hmsQuickSync;
    public LocationAvailabilityClient locationAvailabilityClient;
    public GoogleSlcTrigger googleSlcTrigger;
    public ActivityTransitionDetector activityDetector;

    public ComponentProvider(Context context,
                             AppConfig databaseThread,
                             Formatter settings,
                             Clock clock,
                             LocationFilter locationFilter,
                             PerformanceTracer performanceTracker,
                             Permissions permissions,
                             NotificationLookup contextRegistry,
                             int beaconCallbackDelay) {
        this.context = context;
        this.performanceTracker = performanceTracker;
        // One runner is shared by every component built here, so its synchronous flag governs all
        // of their task handling.
        this.taskRunner = new HmsTaskRunner(context, databaseThread);
        this.databaseThread = databaseThread;
        this.settings = settings;
        this.clock = clock;
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.contextRegistry = contextRegistry;
        this.beaconCallbackDelay = beaconCallbackDelay;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper databaseHelper) {
        // The geofence client is built once and returned on every later call, whatever helper is
        // passed.
        if (geofenceClient == null) {
            geofenceClient = new GeofenceClient(this.context, this.settings, taskRunner, this.permissions, contextRegistry);
        }
        return geofenceClient;
    }

    @Override
    public Option<Integer> getServicesVersion() {
        // Always reports this fixed HMS SDK version code.
        return new Some<>(40003301);
    }

    @Override
    public Option<TriggerSink> getBeaconMonitor() {
        // Wrapped in Some, so this Option is never empty.
        if (beaconMonitor == null) {
            beaconMonitor = new HmsBeaconMonitor(this.context, taskRunner, this.databaseThread, this.permissions, beaconCallbackDelay, contextRegistry);
        }
        return new Some<>(beaconMonitor);
    }

    @Override
    public TriggerController getTriggerController() {
        if (workScheduler == null) {
            // The scheduler reuses the shared runner, so observeOperation follows the same
            // synchronous setting as the other components.
            workScheduler = new AndroidXWorkScheduler(this.context, this.settings, contextRegistry, taskRunner);
        }
        return workScheduler;
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        if (locationAvailabilityClient == null) {
            // The permission observer needs only the context and permissions.
            locationAvailabilityClient = new LocationAvailabilityClient(this.context, this.permissions);
        }
        return locationAvailabilityClient;

    }

    @Override
    public Option<Diagnostics> getDiagnostics() {
        if (hmsQuickSync == null) {
            // Always returned wrapped in Some, so the diagnostics Option is never empty.
            hmsQuickSync = new HmsQuickSync(this.context, settings);
        }
        return new Some<>(hmsQuickSync);
    }

    @Override
    public LocationRequester getLocationRequester() {
        if (locationDao == null) {
            // The requester also gets the location filter and performance tracer, which its
            // location waiter and trace use.
            locationDao = new HmsLocationDao(this.context, this.permissions, settings, taskRunner, databaseThread, locationFilter, performanceTracker);
        }
        return locationDao;
    }

    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper databaseHelper) {
        // The helper passed on the first call is the one the trigger keeps; later calls return
        // that same trigger.
        if (googleSlcTrigger == null) {
            googleSlcTrigger = new GoogleSlcTrigger(this.context, settings, locationFilter, clock, permissions, databaseHelper, contextRegistry);
        }
        return googleSlcTrigger;
    }

    @Override
    public MonitoringCallback getLocationSource() {
        if (activityDetector == null) {
            activityDetector = new ActivityTransitionDetector(this.context, settings, contextRegistry, permissions, taskRunner);
        }
        return activityDetector;
    }

    @Override
    public Collection<IntentHandler> getIntentHandlers(DatabaseHelper databaseHelper) {
        // These calls are made only to fill the cached fields; skipping one would put a null into
        // the returned list.
        getDiagnostics();
        getBeaconMonitor();
        createSlcTrigger(databaseHelper);
        getTriggerController();
        createTracker(databaseHelper);
        getLocationSource();
        // Six handlers are returned; the location requester and the permission observer are not
        // among them.
        return Arrays.asList(
                hmsQuickSync,
                beaconMonitor,
                googleSlcTrigger,
                workScheduler,
                geofenceClient,
                activityDetector);
    }
}
