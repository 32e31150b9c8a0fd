/*
 * Fetches a one-off device location from the fused location provider and hands it to a
 * LocationResultCallback. requestLocation answers at once with an empty result when fine-location
 * permission is missing, or with the stored test location when the debug flag allows it. Otherwise
 * it builds a LocationRequest and wraps the caller's callback in a LocationUpdateCallback. It then
 * runs two tasks through the shared GoogleTaskRunner: a read of the last known location and a
 * request for updates, both of which feed the same LocationWaiter. Provider batches reach the
 * waiter through work queued on databaseThread, and the waiter is given removeUpdatesRunnable,
 * which unregisters the callback from the provider.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.support.Transformer;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

public class GoogleLocationDao implements LocationRequester {
    public LocationFilter locationFilter;
    public GoogleTaskRunner taskRunner;
    public Permissions permissions;
    public AppConfig databaseThread;
    public Formatter settings;
    public Context context;
    /**
     * Started once per request in requestLocation and stopped in onLocationResult.
     */
    public final PerformanceTracer performanceTracker;

    public GoogleLocationDao(
            AppConfig databaseThread,
            GoogleTaskRunner taskRunner,
            LocationFilter locationFilter,
            Permissions permissions,
            Formatter settings,
            Context context,
            PerformanceTracer performanceTracker
    ) {
        this.databaseThread = databaseThread;
        this.taskRunner = taskRunner;
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.settings = settings;
        this.context = context;
        this.performanceTracker = performanceTracker;
    }

    /**
     * The context parameter is a PlotContext option that shadows the Context field, so in this
     * method the Android context is always reached as this.context.
     */
    @Override
    public void requestLocation(LocationResultCallback callback, Option<PlotContext> context) {
        if (!this.permissions.hasFineLocation()) {
            callback.onLocation(None.getInstance());
            return;
        }

        // settings is cast to SettingsRepository here and below, so a Formatter of another type
        // fails with ClassCastException.
        Option<LocationWithAccuracy> testLocation = ((SettingsRepository) settings).getTestLocation();
        // A stored test location is returned only when PLOT_DEBUG_ENABLED is present and true. If
        // the flag is missing or false, the test location is logged as ignored and a real request
        // follows.
        if (testLocation.isDefined()) {
            Option<Boolean> flag = ((SettingsRepository) settings).getBoolean("PLOT_DEBUG_ENABLED");
            if (flag.isEmpty() || !flag.get()) {
                Logger.log(
                        this.context,
                        "GoogleLocationDao",
                        "Ignoring test location. Debug flag not set in plotconfig.json.");
            } else {
                callback.onLocation(testLocation);
                return;
            }
        }
        // Times are in milliseconds: updates have no lower bound on spacing and a 100 ms target
        // interval, and setMaxWaitTime(2500) below lets the provider batch results for up to 2.5 s
        // before delivering them.
        LocationRequest request = LocationRequest.create();
        request.setFastestInterval(0);
        request.setInterval(100);

        // Balanced power accuracy is the default. A PLOT_EMULATOR_TESTING setting of true raises
        // it to high accuracy, and a missing setting counts as false.
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        final boolean isEmulator =
                ((SettingsRepository) settings).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false);

        if (isEmulator) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            Logger.log(
                    this.context,
                    context,
                    "GoogleLocationDao",
                    "Running on emulator so using high accuracy location");
        }

        request.setPriority(priority);

        request.setMaxWaitTime(2500);

        // The wrapper is created before either task runs, so the last-location read and the update
        // stream deliver into one shared waiter.
        LocationUpdateCallback locationCallback = new LocationUpdateCallback(request, callback);

        // stopLocation is called only from onLocationResult, never on the last-location path.
        this.performanceTracker.startLocation();

        // LastLocationFunction turns the client into the getLastLocation Task, and
        // LastLocationCallback adds its result to the waiter. Each call gets a client from
        // LocationServices using the Android context.
        taskRunner.runApiTask(
                LocationServices.getFusedLocationProviderClient(this.context),
                new LastLocationFunction(locationCallback),
                new LastLocationCallback(locationCallback));

        // Initiate actual location updates
        taskRunner.runApiTask(
                LocationServices.getFusedLocationProviderClient(this.context),
                new LocationUpdatesRequester(locationCallback),
                new LocationRegistrationCallback(locationCallback));
    }

    /**
     * Provider callback that also owns the request's LocationWaiter and the Runnable that removes
     * this same instance from the provider, since removeLocationUpdates is passed
     * LocationUpdateCallback.this.
     */
    public class LocationUpdateCallback extends LocationCallback {
        public final LocationResultCallback.LocationWaiter waiter;
        public final LocationRequest request;

        // Enclosing DAO, reached from the callbacks outside this class
        public final GoogleLocationDao dao = GoogleLocationDao.this;

        /**
         * Field initializers, including removeUpdatesRunnable and dao, run before this constructor
         * body, so the Runnable handed to the waiter is already non-null even though it is
         * declared further down.
         */
        public LocationUpdateCallback(LocationRequest request, LocationResultCallback callback) {
            this.waiter = new LocationResultCallback.LocationWaiter(
                    locationFilter, databaseThread, callback, removeUpdatesRunnable, 10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(LocationResult result) {
            // Result handling is queued through databaseThread.enqueue as DatabaseWork instead of running
            // directly on the provider's callback thread.
            databaseThread.enqueue(new DatabaseWork() {
                @Override
                public void execute() {
                    // Runs for every delivered batch, so a request that yields several batches
                    // calls stopLocation more than once.
                    waiter.addLocations(result.getLocations());
                    performanceTracker.stopLocation();
                }
            });
        }

        /**
         * Removes this callback from the fused provider through the task runner. Only a failed
         * removal is logged and success is silent. Here, context resolves to the enclosing DAO's
         * Android Context field.
         */
        public final Runnable removeUpdatesRunnable = new Runnable() {
            @Override
            public void run() {
                taskRunner.runApiTask(
                        LocationServices.getFusedLocationProviderClient(context),
                        new Transformer() {
                            @Override
                            public Object apply(Object client) {
                                return ((FusedLocationProviderClient) client)
                                        .removeLocationUpdates(LocationUpdateCallback.this);
                            }
                        },
                        new Consumer() {
                            @Override
                            public void accept(Object result) {
                                Task task = (Task) result;
                                if (!task.isSuccessful()) {
                                    Logger.log(
                                            context,
                                            "GoogleLocationDao",
                                            "Failed to perform operation: %s",
                                            PlotHelpers.nullSafeToString(task.getException())
                                    );
                                }
                            }
                        }
                );
            }
        };
    }
}
