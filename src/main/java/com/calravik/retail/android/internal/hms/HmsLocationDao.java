/*
 * Gets a device location through HMS location services for a result callback. Without
 * fine-location permission it answers empty at once; a stored test location is returned only when
 * the debug flag is also set. Otherwise it builds a location request, runs a settings check and
 * lets LocationMonitoringStarter start the last-location and update listeners. All fixes go into
 * one LocationWaiter held by a LocationUpdateCallback, and live update batches reach it on the
 * database thread. A Firebase Performance trace, when enabled, is started before the request and
 * stopped as update batches arrive.
 */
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
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

public class HmsLocationDao implements LocationRequester {
    public final Context context;
    public final Permissions permissions;
    public final Formatter settings;
    public final HmsTaskRunner taskRunner;
    public final AppConfig databaseThread;
    public final LocationFilter locationFilter;
    public final PerformanceTracer performanceTracker;

    public HmsLocationDao(Context context,
                          Permissions permissions,
                          Formatter settings,
                          HmsTaskRunner taskRunner,
                          AppConfig databaseThread,
                          LocationFilter locationFilter,
                          PerformanceTracer performanceTracker) {
        this.context = context;
        getSettingsClient();
        this.permissions = permissions;
        this.settings = settings;
        this.taskRunner = taskRunner;
        this.databaseThread = databaseThread;
        this.locationFilter = locationFilter;
        this.performanceTracker = performanceTracker;
        getFusedClient();
    }

    @Override
    public void requestLocation(LocationResultCallback callback, Option<PlotContext> context) {
        // Without fine location no request is made and the callback gets None.
        if (!permissions.hasFineLocation()) {
            callback.onLocation(None.getInstance());
            return;
        }
        Option<LocationWithAccuracy> testLocation = ((SettingsRepository) settings).getTestLocation();

        // A test location is used only when PLOT_DEBUG_ENABLED is present and true; otherwise a
        // line is logged and the real request goes ahead.
        if (!testLocation.isEmpty()) {
            Option<Boolean> debug = ((SettingsRepository) settings).getBoolean("PLOT_DEBUG_ENABLED");
            if (debug.isEmpty() || !debug.get()) {
                Logger.log(this.context, context, "HmsLocationDao", "Ignoring test location. Debug flag not set in plotconfig.json.");
            } else {
                callback.onLocation(testLocation);
                return;
            }
        }
        // The fastest interval is 0 and the interval 100 ms, and the max wait is 2500 ms. Priority
        // stays balanced unless PLOT_EMULATOR_TESTING is set to true.
        LocationRequest request = LocationRequest.create();
        request.setFastestInterval(0);
        request.setInterval(100);
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        if (((SettingsRepository) settings).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false)) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            Logger.log(this.context, context, "HmsLocationDao", "Running on emulator so using high accuracy location");
        }
        request.setPriority(priority);
        request.setMaxWaitTime(2500);

        LocationUpdateCallback locationCallback = new LocationUpdateCallback(request, callback);
        try {
            // The trace is stored on the tracer so the update callback can stop it; any exception
            // here is caught and ignored, so timing never stops the request.
            if (performanceTracker.enabled) {
                (performanceTracker.fetchTrace = FirebasePerformance.getInstance().newTrace("get_location_trace")).start();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // Both listeners wrap the same update callback, so the last-known fix and live fixes go
        // into one waiter.
        LastLocationListener lastLocationCallback = new LastLocationListener(locationCallback);
        LocationRegisterCallback updatesCallback = new LocationRegisterCallback(locationCallback);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationCallback.request)
                .build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(locationCallback.locationDao.context);
        // A settings check runs before monitoring starts. Its completion hands off to the
        // last-location and updates callbacks.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnCompleteListener(new LocationMonitoringStarter(locationCallback, lastLocationCallback, updatesCallback));
    }

    public final SettingsClient getSettingsClient() {
        return LocationServices.getSettingsClient(context);
    }

    public final FusedLocationProviderClient getFusedClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Receives live location batches for one request and owns the waiter that gathers them along
     * with the last-known fix.
     */
    public class LocationUpdateCallback extends LocationCallback {
        // The enclosing DAO, used by the listeners created alongside this callback.
        public final HmsLocationDao locationDao = HmsLocationDao.this;
        /**
         * Unregisters this callback from the fused provider; a failed removal is only logged.
         */
        public final Runnable removeUpdatesTask = new Runnable() {
            @Override
            public void run() {
                final Task removeTask = LocationServices.getFusedLocationProviderClient(context)
                        .removeLocationUpdates(LocationUpdateCallback.this);
                removeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!removeTask.isSuccessful()) {
                            String clearCause = PlotHelpers.nullSafeToString(removeTask.getException());
                            Logger.logError(context, "HmsLocationDao", "Failed to remove location updates: %s", clearCause);
                        }
                    }
                });
            }
        };
        public final LocationResultCallback.LocationWaiter waiter;
        public final LocationRequest request;

        public LocationUpdateCallback(LocationRequest request, LocationResultCallback locationCallback) {
            // Field initializers run before the constructor body, so removeUpdatesTask already
            // exists when it is handed to the waiter.
            this.waiter = new LocationResultCallback.LocationWaiter(locationFilter, databaseThread, locationCallback, removeUpdatesTask,
                    10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            // Each batch is added to the waiter on the database thread rather than in the HMS
            // callback.
            databaseThread.enqueue(new DatabaseWork() {
                @Override
                public void execute() {
                    waiter.addLocations(locationResult.getLocations());
                    try {
                        // This runs for every batch that arrives, and any exception from stopping
                        // the trace is caught and ignored.
                        if (performanceTracker.enabled) {
                            performanceTracker.fetchTrace.stop();
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }
}
