/*
 * Builds and caches the Google Play services versions of the location trigger components. One
 * GoogleTaskRunner is created in the constructor and passed to every component built here. Each
 * getter or create method constructs its component on the first call and returns that same
 * instance afterwards. getIntentHandlers calls those methods first, so each field it lists is set
 * before the fixed list of intent handlers is returned.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.location.TriggerComponent;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Arrays;
import java.util.Collection;

public class LocationComponents implements TriggerComponent {
    public final Context context;
    public final AppConfig databaseThread;
    public final GoogleTaskRunner taskRunner;
    public final Formatter settings;
    public final Clock clock;
    public final LocationFilter locationFilter;
    public final NotificationLookup contextRegistry;
    /**
     * The component fields below stay null until their matching method builds them.
     */
    public AwarenessGeofenceMonitor awarenessGeofenceMonitor;
    public ActivityDetectionService activityDetector;
    public GeofenceMonitor geofenceMonitor;
    public GoogleLocationDao locationDao;
    public WorkScheduler workScheduler;
    public GcmRegistrar gcmRegistrar;
    public BeaconMonitoringService beaconMonitoringService;
    public GoogleSlcTrigger googleSlcTrigger;
    public DeviceLocationAvailabilityClient locationAvailabilityClient;
    public final PerformanceTracer performanceTracker;
    public LocationTracker locationTracker;
    public Permissions permissions;
    /**
     * Passed unchanged to BeaconMonitoringService when it is built.
     */
    public final int beaconCallbackDelay;

    public LocationComponents(
            Context context,
            AppConfig databaseThread,
            Formatter settings,
            Clock clock,
            LocationFilter locationFilter,
            PerformanceTracer performanceTracker,
            Permissions permissions,
            NotificationLookup contextRegistry,
            int beaconCallbackDelay
    ) {
        this.context = context;
        this.performanceTracker = performanceTracker;
        // Built once here from the constructor arguments and shared by every component this class
        // creates.
        this.taskRunner = new GoogleTaskRunner(context, databaseThread);
        this.databaseThread = databaseThread;
        this.settings = settings;
        this.clock = clock;
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.contextRegistry = contextRegistry;
        this.beaconCallbackDelay = beaconCallbackDelay;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper dbHelper) {
        // The router and both monitors are built together, so geofenceMonitor and
        // awarenessGeofenceMonitor are set exactly when locationTracker is set. The dbHelper
        // argument is not used here.
        if (this.locationTracker == null) {
            this.geofenceMonitor = new GeofenceMonitor(context, settings, taskRunner, permissions, contextRegistry);
            this.awarenessGeofenceMonitor = new AwarenessGeofenceMonitor(
                    context, settings, taskRunner, permissions, contextRegistry);
            this.locationTracker = new MonitoringRouter(
                    geofenceMonitor, awarenessGeofenceMonitor, settings);
        }

        return locationTracker;
    }

    /**
     * Reports the Play services version code this library was compiled against, as a constant, not
     * the version installed on the device.
     */
    @Override
    public Option<Integer> getServicesVersion() {
        return new Some<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * Always defined: the option is never empty, and repeated calls wrap the same service
     * instance.
     */
    @Override
    public Option<TriggerSink> getBeaconMonitor() {
        if (this.beaconMonitoringService == null) {
            this.beaconMonitoringService = new BeaconMonitoringService(
                    context,
                    taskRunner,
                    databaseThread,
                    permissions,
                    beaconCallbackDelay,
                    contextRegistry
            );
        }
        return new Some<>(beaconMonitoringService);
    }

    @Override
    public TriggerController getTriggerController() {
        if (this.workScheduler == null) {
            this.workScheduler = new WorkScheduler(context, settings, contextRegistry, taskRunner);
        }
        return workScheduler;
    }

    /**
     * Built only here; the availability client is not among the intent handlers.
     */
    @Override
    public PermissionObserver getPermissionObserver() {
        if (this.locationAvailabilityClient == null) {
            this.locationAvailabilityClient = new DeviceLocationAvailabilityClient(context, taskRunner, permissions);
        }
        return locationAvailabilityClient;
    }

    @Override
    public Option<Diagnostics> getDiagnostics() {
        if (this.gcmRegistrar == null) {
            this.gcmRegistrar = new GcmRegistrar(context, settings);
        }
        return new Some<>(gcmRegistrar);
    }

    /**
     * All requests share one DAO, which keeps no per-request state of its own; each request gets
     * its own LocationUpdateCallback.
     */
    @Override
    public LocationRequester getLocationRequester() {
        if (this.locationDao == null) {
            this.locationDao = new GoogleLocationDao(
                    databaseThread, taskRunner, locationFilter, permissions, settings, context, performanceTracker);
        }
        return locationDao;
    }

    /**
     * dbHelper is used only on the first call, and later calls return the cached trigger whatever
     * helper they pass.
     */
    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper dbHelper) {
        if (this.googleSlcTrigger == null) {
            this.googleSlcTrigger = new GoogleSlcTrigger(
                    context,
                    settings,
                    locationFilter,
                    taskRunner,
                    clock,
                    permissions,
                    dbHelper,
                    contextRegistry);
        }
        return googleSlcTrigger;
    }

    /**
     * Each call below sets one of the fields listed next, so none of the seven entries is null.
     * Because the getters reuse cached instances, repeated calls return lists holding the same
     * objects.
     */
    @Override
    public Collection<IntentHandler> getIntentHandlers(DatabaseHelper dbHelper) {
        //Intialing components before constructing the list
        getDiagnostics();
        getBeaconMonitor();
        createSlcTrigger(dbHelper);
        getTriggerController();
        createTracker(dbHelper);
        getLocationSource();

        // The list order is fixed, and the fixed-size list from Arrays.asList cannot be added to
        // or removed from. locationDao and locationAvailabilityClient are not included.
        return Arrays.asList(
                gcmRegistrar,
                beaconMonitoringService,
                googleSlcTrigger,
                workScheduler,
                awarenessGeofenceMonitor,
                geofenceMonitor,
                activityDetector);
    }

    /**
     * Returns the ActivityDetectionService as a MonitoringCallback, and getIntentHandlers lists
     * this same instance.
     */
    @Override
    public MonitoringCallback getLocationSource() {
        if (this.activityDetector == null) {
            this.activityDetector = new ActivityDetectionService(
                    context, settings, contextRegistry, taskRunner, permissions);
        }
        return activityDetector;
    }
}
