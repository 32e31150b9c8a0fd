/*
 * Requests infrequent location updates delivered as broadcasts and turns them into
 * significant-location-change handling. register is throttled to one attempt per minute and skips
 * when the service, background location or fine-location permission is off. It checks the device's
 * location settings before requesting updates through a cached PendingIntent, and unregister
 * removes updates through that same intent. handleIntent serves the update action and a test
 * action: with debug enabled and a stored test location it reports a significant location change
 * inside a released trigger context, otherwise it picks the best location from the broadcast.
 * Asynchronous failures are only logged.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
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
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GoogleSlcTrigger extends SlcTriggerBase {
    public final Formatter preferences;
    public final LocationFilter locationFilter;
    public final Clock clock;
    public final Permissions permissions;
    public final DatabaseHelper databaseProvider;
    /**
     * The same registry is also handed to the superclass constructor.
     */
    public final NotificationLookup contextRegistry;
    public long lastRequestTime;
    public PendingIntent locationPendingIntent;

    public GoogleSlcTrigger(Context context, Formatter settings, LocationFilter locationFilter, Clock clock, Permissions permissions, DatabaseHelper databaseProvider, NotificationLookup contextRegistry) {
        super(context, settings, contextRegistry);
        PlotHelpers.requireNonNull(locationFilter);
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(permissions);
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.preferences = settings;
        this.clock = clock;
        // Starting the clock at construction means a register call within the first minute after
        // construction returns without requesting updates.
        this.lastRequestTime = clock.elapsedRealtime();
        this.databaseProvider = databaseProvider;
        this.contextRegistry = contextRegistry;
    }

    @Override
    public void register(int triggerDistanceMeters, OperationTracker tracker) {
        long elapsedSinceRequest = this.clock.elapsedRealtime() - this.lastRequestTime;
        // Example: last request at 10,000 ms and now 55,000 ms gives 45,000 < 60,000, so the call
        // is dropped. Early returns below this point do not reset lastRequestTime.
        if(elapsedSinceRequest < 60000L)
            // Throttle requests.
            return;

        // Both enable settings default to true when unset, so only an explicit false blocks
        // registration.
        if(!((SettingsRepository) preferences).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(true)) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }

        if(!((SettingsRepository) preferences).getBoolean("PLOT_BACKGROUND_LOCATION_ENABLED").getOrElse(true)) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
            return;
        }

        if(!permissions.hasFineLocation()) {
            Logger.log(context, None.getInstance(), "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
            return;
        }

        final LocationRequest request = LocationRequest.create();
        // The fastest interval is 6 minutes (360,000 ms) and the regular interval is 120 minutes
        // (7,200,000 ms).
        request.setFastestInterval(6 * 60000);
        request.setInterval(120 * 60000);
        boolean testingEnabled = ((SettingsRepository) preferences).getBoolean("PLOT_EMULATOR_TESTING").getOrElse(false);
        // Emulator testing defaults to false, so high accuracy is used only when it is explicitly
        // enabled.
        if(testingEnabled)
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        else
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        request.setMaxWaitTime(60000);

        // Half the trigger distance, never below 250 m. Example: 1000 gives 500; 300 gives 150,
        // raised to 250.
        final float displacement = Math.max(triggerDistanceMeters * 0.5f, 250);
        request.setSmallestDisplacement(displacement);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        final LocationSettingsRequest settingsRequest = builder.build();

        // Location updates are requested only after the settings check succeeds; a failed check is
        // logged and nothing is requested.
        Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(context).checkLocationSettings(settingsRequest);
        settingsTask.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> locationTask) {
                if (locationTask.isSuccessful()) {
                    FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(context);
                    Task<Void> requestTask = fusedClient.requestLocationUpdates(request, getPendingIntent());
                    requestTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> voidTask) {
                            if (voidTask.isSuccessful()) {
                                float requestedDisplacement = displacement;
                            } else {
                                String ex = PlotHelpers.nullSafeToString(voidTask.getException());
                                Logger.logError(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", ex);
                            }
                        }
                    });
                } else {
                    String ex = PlotHelpers.nullSafeToString(locationTask.getException());
                    Logger.logError(context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", ex);
                }
            }
        });
        // The timestamp is set when the asynchronous request is dispatched, not when it succeeds,
        // so a failed attempt still throttles the next minute.
        this.lastRequestTime = clock.elapsedRealtime();
    }

    /**
     * Cached so that the request in register and the removal in unregister use one PendingIntent.
     * Its action matches the first entry in getActions.
     */
    public final PendingIntent getPendingIntent() {
        if(this.locationPendingIntent != null)
            return this.locationPendingIntent;

        final Intent locationIntent = new Intent("com.calravik.google-slc", null, context,
                PlotBroadcastHandler.class);

        this.locationPendingIntent = PendingIntent.getBroadcast(context, 0, locationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        return this.locationPendingIntent;
    }

    @Override
    public void unregister(OperationTracker tracker) {
        // Without fine-location permission no removal is attempted, so updates requested earlier
        // stay registered.
        if(!this.permissions.hasFineLocation())
            return;

        FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(context);
        Task<Void> removeTask = fusedClient.removeLocationUpdates(getPendingIntent());
        removeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> voidTask) {
                if(!voidTask.isSuccessful()) {
                    String ex = PlotHelpers.nullSafeToString(voidTask.getException());
                    Logger.logError(context,  "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", ex);
                }
            }
        });
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        final String action = intent.getAction();
        // The database is fetched before the action is checked, so it is opened even for actions
        // this method ignores.
        final SQLiteDatabase database = this.databaseProvider.getDatabase();

        if("com.calravik.google-slc".equals(action)) {
            boolean debugEnabled = ((SettingsRepository) this.preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false);
            // A stored test location preempts the broadcast's real locations, and the early return
            // skips onLocationUpdate.
            if(debugEnabled) {
                Option<LocationWithAccuracy> testLocation = ((SettingsRepository) this.preferences).getTestLocation();
                if(!testLocation.isEmpty()) {
                    testLocation.get();
                    Option<PlotContext> triggerId = contextRegistry.createContext(TriggerSource.TRIGGER_SLC, GoogleSlcTrigger.class);
                    ((GeofenceMatchService) listener).onSignificantLocationChange(tracker, database, triggerId);
                    contextRegistry.release(triggerId);
                    return;
                }
            }
            // Broadcasts without a location result are ignored.
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                List<Location> locations = locationResult.getLocations();
                Option<LocationWithAccuracy> bestLocation = this.locationFilter.selectBestLocation(locations, Float.MAX_VALUE);
                if (!bestLocation.isEmpty()) {
                    bestLocation.get();
                }
                // onLocationUpdate is called even when no best location was chosen, receiving the
                // empty Option.
                onLocationUpdate(bestLocation, tracker, database);
            }
        } else if("plot.testLocation".equals(action)) {
            boolean debugEnabled = ((SettingsRepository) this.preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false);
            // The test action only acts when debug is enabled and a test location is stored; it
            // never falls back to real locations.
            if(debugEnabled) {
                Option<LocationWithAccuracy> testLocation = ((SettingsRepository) this.preferences).getTestLocation();
                if(!testLocation.isEmpty()) {
                    testLocation.get();
                    Option<PlotContext> triggerId = contextRegistry.createContext(TriggerSource.TRIGGER_SLC, GoogleSlcTrigger.class);
                    ((GeofenceMatchService) listener).onSignificantLocationChange(tracker, database, triggerId);
                    contextRegistry.release(triggerId);
                }
            }
        }
    }
}
