/*
 * Registers for low-power, batched location updates from the fused location provider, delivered as
 * broadcasts to PlotBroadcastHandler, and turns each delivered batch into a location update for
 * the base trigger. register throttles itself to once a minute, checks settings and fine location
 * permission, builds the request from the given radius and hands it to GoogleTaskRunner.
 * unregister removes the same PendingIntent. handleIntent serves the broadcast action and a test
 * action. With debug enabled and a stored test location, both actions report a significant
 * location change to the listener instead of using real fixes. Each asynchronous step is bracketed
 * by begin and end calls on the OperationTracker.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.support.Transformer;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * SLC trigger using location updates of the fused location provider.
 */
public class GoogleSlcTrigger extends SlcTriggerBase {
    public final LocationFilter locationFilter;
    public final GoogleTaskRunner taskRunner;
    public final Permissions permissions;
    /**
     * Elapsed-realtime millisecond stamp of the last register call. It is set at construction, so
     * register does nothing during the first minute of an instance's life.
     */
    public long lastRegisterTime;
    public final Clock clock;
    public final Formatter preferences;
    public final DatabaseHelper databaseProvider;
    public final NotificationLookup contextRegistry;

    /**
     * Only locationFilter, taskRunner, clock and permissions are null-checked here;
     * databaseProvider and contextRegistry are stored as given.
     */
    public GoogleSlcTrigger(Context context, Formatter settings, LocationFilter locationFilter,
                     GoogleTaskRunner taskRunner, Clock clock, Permissions permissions, DatabaseHelper databaseProvider,
                     NotificationLookup contextRegistry) {
        super(context, settings, contextRegistry);
        PlotHelpers.requireNonNull(locationFilter);
        PlotHelpers.requireNonNull(taskRunner);
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(permissions);
        this.locationFilter = locationFilter;
        this.taskRunner = taskRunner;
        this.permissions = permissions;
        this.preferences = settings;
        this.clock = clock;
        // Example: an instance constructed at elapsed 10,000 ms that calls register at 50,000 ms
        // sees 40,000 < 60,000 and returns without registering.
        this.lastRegisterTime = clock.elapsedRealtime();

        this.databaseProvider = databaseProvider;
        this.contextRegistry = contextRegistry;
    }

    @Override
    @SuppressWarnings("MissingPermission") // We do check for the appropriate permissions
    public void register(final int radius, final OperationTracker tracker) {
        long currentTime = clock.elapsedRealtime();
        // Skip when the last registration was less than a minute ago
        if (currentTime - lastRegisterTime  < 60000L) {
            return;
        }

        // Missing settings count as enabled, so only an explicit false in PLOT_SERVICE_ENABLED or
        // PLOT_BACKGROUND_LOCATION_ENABLED stops registration.
        if (!((SettingsRepository) preferences).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(true)) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }

        if (!((SettingsRepository) preferences).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(true)) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
            return;
        }

        if (!permissions.hasFineLocation()) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
            return;
        }

        final LocationRequest request = LocationRequest.create();
        // Intervals are in milliseconds: the fastest is 360,000 (6 minutes) and the desired is
        // 7,200,000 (2 hours). Updates may be batched for up to 60,000 (1 minute).
        request.setFastestInterval(60 * 1000 * 6);
        request.setInterval(60 * 1000 * 120);
        // PLOT_EMULATOR_TESTING switches the request to high accuracy. Without it the request uses
        // low-power priority, and a missing setting counts as false.
        boolean emulatorTesting = ((SettingsRepository) preferences).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false);
        if (emulatorTesting) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }
        request.setMaxWaitTime(60 * 1000);

        // Half the radius in meters, never below 250. A radius of 300 gives 150, raised to 250; a
        // radius of 1000 gives 500.
        float minDisplacement = radius * 0.5f;
        minDisplacement = Math.max(minDisplacement, 250.0f);
        request.setSmallestDisplacement(minDisplacement);

        // The key opened here is closed in the callback's finally block. It ends once the runner
        // delivers a result, even if logging fails.
        tracker.begin("GoogleSlcTrigger_register");
        Consumer<Task<Void>> registerCallback = new Consumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> result) {
                try {
                    if (!result.isSuccessful()) {
                        String exception = PlotHelpers.nullSafeToString(result.getException());
                        Logger.log(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", exception);
                    }
                } finally {
                    tracker.end("GoogleSlcTrigger_register");
                }
            }
        };

        taskRunner.runApiTask(LocationServices.getFusedLocationProviderClient(context), new Transformer<FusedLocationProviderClient, Task<Void>>() {
            @Override
            public Task<Void> apply(FusedLocationProviderClient client) {
                // The PendingIntent is built anew for each call. unregister builds an equal one so
                // removeLocationUpdates can match this registration.
                return client.requestLocationUpdates(request, createPendingIntent(GoogleSlcTrigger.this));
            }
        }, registerCallback);
        // Stamped after the request is handed off, not on success, so a failed registration also
        // blocks retries for a minute.
        lastRegisterTime = clock.elapsedRealtime();
    }

    @Override
    @SuppressWarnings("MissingPermission") // We do check for the appropriate permissions
    public void unregister(final OperationTracker tracker) {
        // Without fine location the removal is skipped entirely and the tracker is never opened.
        if (!permissions.hasFineLocation()) {
            return;
        }

        tracker.begin("GoogleSlcTriggerunregister");
        Consumer<Task<Void>> unregisterCallback = new Consumer<Task<Void>>() {
            @Override
            public void accept(Task<Void> result) {
                try {
                    if (!result.isSuccessful()) {
                        String exception = PlotHelpers.nullSafeToString(result.getException());
                        Logger.log(context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", exception);
                    }
                } finally {
                    tracker.end("GoogleSlcTriggerunregister");
                }
            }
        };

        taskRunner.runApiTask(LocationServices.getFusedLocationProviderClient(context), new Transformer<FusedLocationProviderClient, Task<Void>>() {
            @Override
            public Task<Void> apply(FusedLocationProviderClient client) {
                return client.removeLocationUpdates(createPendingIntent(GoogleSlcTrigger.this));
            }
        }, unregisterCallback);
    }

    public static PendingIntent createPendingIntent(GoogleSlcTrigger trigger) {
        // Request code 0 plus the fixed action and component make every call yield a matching
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it while updating its extras. From Android
        // S on, a PendingIntent must declare its mutability. FLAG_MUTABLE lets the location
        // service add its result extras when it sends the broadcast.
        Intent intent = new Intent("com.calravik.google-slc", null, trigger.context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(trigger.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        String action = intent.getAction();
        // The database is fetched before the action is checked, so every intent handled here
        // fetches it.
        SQLiteDatabase db = databaseProvider.getDatabase();

        // Check for test location first
        if ("com.calravik.google-slc".equals(action)) {
            // In debug mode with a stored test location, a real broadcast is consumed without
            // reading its locations. The listener gets a fresh TRIGGER_SLC context, which is
            // released right after.
            if (((SettingsRepository) preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                Option<LocationWithAccuracy> testLocation = ((SettingsRepository) preferences).getTestLocation();
                if (!testLocation.isEmpty()) {
                    Option<PlotContext> plotContext = contextRegistry.createContext(TriggerSource.TRIGGER_SLC, GoogleSlcTrigger.class);
                    ((GeofenceMatchService) listener).onSignificantLocationChange(tracker, db, plotContext);
                    contextRegistry.release(plotContext);
                    return;
                }
            }
        }

        if ("com.calravik.google-slc".equals(action)) {
            if (!LocationResult.hasResult(intent)) {
                return;
            }

            LocationResult result = LocationResult.extractResult(intent);
            List<Location> locations = result.getLocations();

            // One location is chosen from the whole batch and forwarded as an Option, so an empty
            // choice still reaches onLocationUpdate.
            Option<LocationWithAccuracy> bestLocation = locationFilter.selectBestLocation(locations, Float.MAX_VALUE);
            onLocationUpdate(bestLocation, tracker, db);
        } else if ("plot.testLocation".equals(action)) {
            // The test action only does anything when debug is on and a test location is stored;
            // otherwise the intent is ignored.
            if (((SettingsRepository) preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                Option<LocationWithAccuracy> testLocation = ((SettingsRepository) preferences).getTestLocation();
                if (!testLocation.isEmpty()) {
                    Option<PlotContext> plotContext = contextRegistry.createContext(TriggerSource.TRIGGER_SLC, GoogleSlcTrigger.class);
                    ((GeofenceMatchService) listener).onSignificantLocationChange(tracker, db, plotContext);
                    contextRegistry.release(plotContext);
                }
            }
        }
    }
}
