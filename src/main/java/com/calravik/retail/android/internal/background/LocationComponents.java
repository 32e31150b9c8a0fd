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

/**
 * Builds the location-trigger components for devices with Google Play services. Every getter
 * creates its component on first use and then returns the same instance, so repeated calls share
 * one object per component.
 */
public class LocationComponents implements TriggerComponent {
    public final Context context;
    public final AppConfig config;
    public final GoogleTaskRunner tasks;
    public final Formatter storage;
    public final Clock permissionChecker;
    public final LocationFilter locationSettings;
    public final NotificationLookup store;
    public AwarenessGeofenceMonitor locationCallbackHandler;
    public ActivityDetectionService activityDetector;
    public GeofenceMonitor beaconService;
    public GoogleLocationDao locationDao;
    public WorkScheduler workScheduler;
    public GcmRegistrar geofenceService;
    public BeaconMonitoringService beaconMonitoringService;
    public GoogleSlcTrigger googleSlcTrigger;
    public DeviceLocationAvailabilityClient retryService;
    public final PerformanceTracer performanceTracker;
    public LocationTracker locationManager;
    public Permissions logger;
    public final int version;

    public LocationComponents(
            Context context,
            AppConfig config,
            Formatter storage,
            Clock permissionChecker,
            LocationFilter locationSettings,
            PerformanceTracer performanceTracker,
            Permissions logger,
            NotificationLookup store,
            int version
    ) {
        this.context = context;
        this.performanceTracker = performanceTracker;
        // One GoogleTaskRunner is made here and passed to every component, so all of them share
        // it.
        this.tasks = new GoogleTaskRunner(context, config);
        this.config = config;
        this.storage = storage;
        this.permissionChecker = permissionChecker;
        this.locationSettings = locationSettings;
        this.logger = logger;
        this.store = store;
        this.version = version;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper dbHelper) {
        // The router and both monitors are built together, so beaconService and
        // locationCallbackHandler are set exactly when locationManager is set. The dbHelper
        // argument is not used here.
        if (this.locationManager == null) {
            this.beaconService = new GeofenceMonitor(context, storage, tasks, logger, store);
            this.locationCallbackHandler = new AwarenessGeofenceMonitor(
                    context, storage, tasks, logger, store);
            this.locationManager = new MonitoringRouter(
                    beaconService, locationCallbackHandler, storage);
        }

        return locationManager;
    }

    @Override
    public Option<Integer> getRetryLimit() {
        // Reports the Play services client version constant the app was built against, and always
        // wraps it in Some.
        return new Some<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Option<TriggerSink> getOptionalListener() {
        if (this.beaconMonitoringService == null) {
            this.beaconMonitoringService = new BeaconMonitoringService(
                    context,
                    tasks,
                    config,
                    logger,
                    version,
                    store
            );
        }
        // Always Some, so callers never get an empty listener here.
        return new Some<>(beaconMonitoringService);
    }

    @Override
    public TriggerController getTriggerController() {
        if (this.workScheduler == null) {
            this.workScheduler = new WorkScheduler(context, storage, store, tasks);
        }
        return workScheduler;
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        if (this.retryService == null) {
            this.retryService = new DeviceLocationAvailabilityClient(context, tasks, logger);
        }
        return retryService;
    }

    @Override
    public Option<Diagnostics> getDiagnostics() {
        if (this.geofenceService == null) {
            this.geofenceService = new GcmRegistrar(context, storage);
        }
        return new Some<>(geofenceService);
    }

    @Override
    public LocationRequester getLocationRequester() {
        if (this.locationDao == null) {
            this.locationDao = new GoogleLocationDao(
                    config, tasks, locationSettings, logger, storage, context, performanceTracker);
        }
        return locationDao;
    }

    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper dbHelper) {
        // dbHelper is captured only on the first call. Later calls return the existing trigger
        // even if a different helper is passed.
        if (this.googleSlcTrigger == null) {
            this.googleSlcTrigger = new GoogleSlcTrigger(
                    context,
                    storage,
                    locationSettings,
                    tasks,
                    permissionChecker,
                    logger,
                    dbHelper,
                    store);
        }
        return googleSlcTrigger;
    }

    @Override
    public Collection<IntentHandler> getBeaconTriggers(DatabaseHelper dbHelper) {
        //Intialing components before constructing the list
        getDiagnostics();
        getOptionalListener();
        createSlcTrigger(dbHelper);
        getTriggerController();
        createTracker(dbHelper);
        getLocationSource();

        // The list order is fixed, and the fixed-size list from Arrays.asList cannot be added to
        // or removed from. locationDao and retryService are not included.
        return Arrays.asList(
                geofenceService,
                beaconMonitoringService,
                googleSlcTrigger,
                workScheduler,
                locationCallbackHandler,
                beaconService,
                activityDetector);
    }

    @Override
    public MonitoringCallback getLocationSource() {
        if (this.activityDetector == null) {
            this.activityDetector = new ActivityDetectionService(
                    context, storage, store, tasks, logger);
        }
        return activityDetector;
    }
}
