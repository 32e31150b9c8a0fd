package com.calravik.retail.android.internal.hms;

import android.content.Context;

import com.google.firebase.perf.FirebasePerformance;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.SettingsClient;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * Requests a single location through the HMS fused provider, after checking settings.
 */
public class HmsLocationDao implements LocationRequester {
    public final Context context;
    public final Permissions storage;
    public final Formatter configuration;
    public final HmsTaskRunner taskRunner;
    public final AppConfig dbThread;
    public final LocationFilter locationStatus;
    public final PerformanceTracer performanceState;

    public HmsLocationDao(Context context,
                          Permissions storage,
                          Formatter configuration,
                          HmsTaskRunner taskRunner,
                          AppConfig dbThread,
                          LocationFilter locationStatus,
                          PerformanceTracer performanceState) {
        this.context = context;
        // Both client getters are called here, but their return values are discarded.
        getSettingsClient();
        this.storage = storage;
        this.configuration = configuration;
        this.taskRunner = taskRunner;
        this.dbThread = dbThread;
        this.locationStatus = locationStatus;
        this.performanceState = performanceState;
        getFusedClient();
    }

    @Override
    public void requestLocation(LocationCallback2 callback, Option<PlotContext> context) {
        // Without fine location permission, the callback gets an empty result immediately.
        if (!((PermissionChecker) storage).hasFineLocation()) {
            callback.onLocation(None.getInstance());
            return;
        }
        Option<LocationWithAccuracy> testLocation = ((SettingsRepository) configuration).getTestLocation();

        // A stored test location is used only when PLOT_DEBUG_ENABLED is true. Otherwise a real
        // fix is requested.
        if (!testLocation.isEmpty()) {
            Option<Boolean> debug = ((SettingsRepository) configuration).getBoolean("PLOT_DEBUG_ENABLED");
            if (debug.isEmpty() || !debug.get()) {
                Logger.log(this.context, context, "HmsLocationDao", "Ignoring test location. Debug flag not set in plotconfig.json.");
            } else {
                callback.onLocation(testLocation);
                return;
            }
        }
        LocationRequest request;
        request = LocationRequest.create();
        // Requests updates as fast as possible. The 2500 ms maximum wait limits how long results
        // are batched.
        request.setFastestInterval(0);
        request.setInterval(100);
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if (((SettingsRepository) configuration).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false)) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            Logger.log(this.context, context, "HmsLocationDao", "Running on emulator so using high accuracy location");
        }
        request.setPriority(priority);
        request.setMaxWaitTime(2500);

        LocationUpdateCallback locationCallback = new LocationUpdateCallback(request, callback);
        try {
            // Tracing failures are swallowed so that location requests still go ahead.
            if (performanceState.enabled) {
                (performanceState.fetchTrace = FirebasePerformance.getInstance().newTrace("get_location_trace")).start();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        LastLocationListener successListener = new LastLocationListener(locationCallback);
        LocationRegisterCallback failureListener = new LocationRegisterCallback(locationCallback);
        Context callbackContext = locationCallback.locationDao.context;
        LocationRequest request1 = locationCallback.request;
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request1)
                .build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(callbackContext);
        // A settings check runs before monitoring starts. Its completion hands off to the success
        // or failure listener.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnCompleteListener(new LocationMonitoringStarter(locationCallback, successListener, failureListener));
    }

    public final SettingsClient getSettingsClient() {
        return LocationServices.getSettingsClient(context);
    }

    public final FusedLocationProviderClient getFusedClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Collects location updates into a waiter with a 10000 ms limit. removeUpdatesTask, handed to
     * the waiter, unregisters this callback from the provider.
     */
    public class LocationUpdateCallback extends LocationCallback {
        // The enclosing DAO, used by the listeners created alongside this callback.
        public final HmsLocationDao locationDao = HmsLocationDao.this;
        public final Runnable removeUpdatesTask = new Runnable() {
            @Override
            public void run() {
                final Task removeTask = LocationServices.getFusedLocationProviderClient(context)
                        .removeLocationUpdates(LocationUpdateCallback.this);
                removeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // A failed removal is only logged, not retried.
                        if (!removeTask.isSuccessful()) {
                            String clearCause = PlotHelpers.nullSafeToString(removeTask.getException());
                            Logger.logError(context, "HmsLocationDao", "Failed to remove location updates: %s", clearCause);
                        }
                    }
                });
            }
        };
        public final LocationCallback2.LocationWaiter callback;
        public final LocationRequest request;

        public LocationUpdateCallback(LocationRequest request, LocationCallback2 locationCallback) {
            this.callback = new LocationCallback2.LocationWaiter(locationStatus, dbThread, locationCallback, removeUpdatesTask,
                    10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            ((DatabaseThreadRunner) dbThread).enqueue(new DatabaseWork() {
                @Override
                public void execute() {
                    callback.addLocations(locationResult.getLocations());
                    try {
                        if (performanceState.enabled) {
                            performanceState.fetchTrace.stop();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }
}
