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

/**
 * Builds the HMS-backed components lazily. Each getter creates its instance once and then returns
 * the same one, so every consumer shares it.
 */
public class ComponentProvider implements TriggerComponent {
    public final Context context;
    public final AppConfig databaseThread;
    public final Formatter scannerConfig;
    public final Clock settingsProvider;
    public final LocationFilter locationListener;
    public final PerformanceTracer locationState;
    public final HmsTaskRunner threadRunner;
    public final NotificationLookup eventQueue;
    public final int retryCount;
    public Permissions locationSettings;
    public HmsBeaconMonitor updateClient;
    public AndroidXWorkScheduler workScheduler;
    public GeofenceClient geofenceClientCache;
    public HmsLocationDao locationDaoCache;
    public HmsQuickSync sensorServiceCache;
    public LocationAvailabilityClient availabilityCache;
    public GoogleSlcTrigger geofenceHandleProvider;
    public ActivityTransitionDetector regionMonitorCache;

    public ComponentProvider(Context context,
                             AppConfig databaseThread,
                             Formatter scannerConfig,
                             Clock settingsProvider,
                             LocationFilter listener,
                             PerformanceTracer locationState,
                             Permissions locationSettings,
                             NotificationLookup eventQueue,
                             int retryCount) {
        this.context = context;
        this.locationState = locationState;
        // A single task runner is shared by every component built here, so its synchronous flag
        // affects all of them.
        this.threadRunner = new HmsTaskRunner(context, databaseThread);
        this.databaseThread = databaseThread;
        this.scannerConfig = scannerConfig;
        this.settingsProvider = settingsProvider;
        this.locationListener = listener;
        this.locationSettings = locationSettings;
        this.eventQueue = eventQueue;
        this.retryCount = retryCount;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper databaseHelper) {
        if (geofenceClientCache == null) {
            geofenceClientCache = new GeofenceClient(this.context, this.scannerConfig, threadRunner, this.locationSettings, eventQueue);
        }
        return geofenceClientCache;
    }

    @Override
    public Option<Integer> getServicesVersion() {
        // Always reports this fixed HMS version; the retryCount field is not used here.
        return new Some<>(40003301);
    }

    @Override
    public Option<TriggerSink> getBeaconMonitor() {
        if (updateClient == null) {
            updateClient = new HmsBeaconMonitor(this.context, threadRunner, this.databaseThread, this.locationSettings, retryCount, eventQueue);
        }
        // These getters never return an empty Option.
        return new Some<>(updateClient);
    }

    @Override
    public TriggerController getTriggerController() {
        if (workScheduler == null) {
            workScheduler = new AndroidXWorkScheduler(this.context, this.scannerConfig, eventQueue, threadRunner);
        }
        return workScheduler;
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        if (availabilityCache == null) {
            availabilityCache = new LocationAvailabilityClient(this.context, this.locationSettings);
        }
        return availabilityCache;

    }

    @Override
    public Option<Diagnostics> getDiagnostics() {
        if (sensorServiceCache == null) {
            sensorServiceCache = new HmsQuickSync(this.context, scannerConfig);
        }
        return new Some<>(sensorServiceCache);
    }

    @Override
    public LocationRequester getLocationRequester() {
        if (locationDaoCache == null) {
            locationDaoCache = new HmsLocationDao(this.context, this.locationSettings, scannerConfig, threadRunner, databaseThread, locationListener, locationState);
        }
        return locationDaoCache;
    }

    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper databaseHelper) {
        if (geofenceHandleProvider == null) {
            geofenceHandleProvider = new GoogleSlcTrigger(this.context, scannerConfig, locationListener, settingsProvider, locationSettings, databaseHelper, eventQueue);
        }
        return geofenceHandleProvider;
    }

    @Override
    public MonitoringCallback getLocationSource() {
        if (regionMonitorCache == null) {
            regionMonitorCache = new ActivityTransitionDetector(this.context, scannerConfig, eventQueue, locationSettings, threadRunner);
        }
        return regionMonitorCache;
    }

    /**
     * The getters are called first so that every cached field is non-null before the list is
     * built. Dropping one of these calls would put a null into the list.
     */
    @Override
    public Collection<IntentHandler> getIntentHandlers(DatabaseHelper databaseHelper) {
        getDiagnostics();
        getBeaconMonitor();
        createSlcTrigger(databaseHelper);
        getTriggerController();
        createTracker(databaseHelper);
        getLocationSource();
        return Arrays.asList(
                sensorServiceCache,
                updateClient,
                geofenceHandleProvider,
                workScheduler,
                geofenceClientCache,
                regionMonitorCache);
    }
}
