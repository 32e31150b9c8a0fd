/*
 * Gets one location fix from the platform LocationManager and reports the app's location
 * permission level for the fallback path. A request first offers the last known network and GPS
 * fixes to a LocationWaiter. If that yields no result, it attaches a LocationUpdateListener to the
 * network and passive providers and, when enabled, sends a fixed test location. Each update the
 * listener receives is wrapped in a LocationUpdateTask and queued on databaseThread, where it
 * reaches the waiter; the waiter's stop action detaches the listener from the LocationManager.
 */
package com.calravik.retail.android.internal.fallback;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.List;

public final class FallbackLocationDao implements PermissionObserver, LocationRequester {
    public final LocationManager locationManager;
    public final Clock clock;
    public final Context context;
    public final LocationFilter filter;
    public final AppConfig databaseThread;
    public final Permissions permissions;
    public final boolean testLocationEnabled;
    public final int timeoutSeconds;

    public FallbackLocationDao(LocationManager locationManager,
                               Clock clock,
                               Context context,
                               LocationFilter filter,
                               AppConfig databaseThread,
                               Permissions permissions,
                               boolean testLocationEnabled,
                               int timeoutSeconds) {
        this.locationManager = locationManager;
        this.clock = clock;
        this.context = context;
        this.filter = filter;
        this.databaseThread = databaseThread;
        this.permissions = permissions;
        this.testLocationEnabled = testLocationEnabled;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void requestLocation(LocationResultCallback callback, Option<PlotContext> trigger) {
        // Fine location is checked once up front. The rest of this branch assumes it, and the else
        // branch answers the callback synchronously with None.
        if (permissions.hasFineLocation()) {
            final LocationUpdateListener listener = new LocationUpdateListener();
            // The runnable is how the waiter detaches the listener once it is done. The timeout is
            // timeoutSeconds times 1000 in int arithmetic, so 30 becomes 30000.
            LocationResultCallback.LocationWaiter waiter = new LocationResultCallback.LocationWaiter(
                    filter,
                    databaseThread,
                    callback,
                    new Runnable() {
                        @Override
                        public void run() {
                            listener.stopMonitoringLocationUpdates();
                        }
                    },
                    timeoutSeconds * 1000
            );

            // Only enabled providers are listed, so a disabled GPS or network provider is never
            // asked for a last known fix.
            List<String> enabledProviders = locationManager.getProviders(true);
            enabledProviders.size();
            Location lastKnownLocationGps = null;
            if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
                lastKnownLocationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            Location lastKnownLocationNetwork = null;
            if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Network fix first, then GPS; either entry is null when its provider is disabled or
            // has no cached fix.
            waiter.addLocations(Arrays.asList(lastKnownLocationNetwork, lastKnownLocationGps));

            // The waiter has not delivered a result yet, so listen for further location updates.
            if (waiter.callback != null) {
                // Assigned before any update source is attached, so LocationUpdateTask finds the
                // waiter when the first update is processed.
                listener.waiter = waiter;
                boolean updateAttached = false;
                try {
                    boolean requested = false;
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // A minTime of 0 and a minDistance of 0 ask for every update the provider
                        // produces, until the waiter's stop action removes them.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, listener);
                        requested = true;
                    }
                    // Passive updates reuse fixes that other apps request.
                    if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0.0f, listener);
                        requested = true;
                    }
                    // The test location goes through the same queue as real updates and counts as
                    // an attached source.
                    if (testLocationEnabled) {
                        listener.sendTestLocation();
                        requested = true;
                    }
                    // If any request throws, the catch leaves updateAttached false, even when an
                    // earlier provider was already attached, and the waiter is finished below.
                    updateAttached = requested;
                } catch (Exception ignored) { }
                if (!updateAttached) {
                    // No source will deliver a location, so finish the waiter right away.
                    waiter.finish();
                }
            }
        } else {
            Logger.log(context, trigger, "FallbackLocationDao", "No permission granted for using location services.");
            callback.onLocation(None.<LocationWithAccuracy>getInstance());
        }
    }

    @Override
    public void getLocationPermission(Consumer<LocationPermission> consumer) {
        // Resolved to exactly one value, which is delivered to the consumer synchronously even
        // after an error.
        LocationPermission locationPermission;
        try {
            if (permissions.hasFineLocation()) {
                // Background permission is read through the PermissionChecker cast. If permissions
                // is another type, the ClassCastException lands in the catch and yields DISABLED.
                if (((PermissionChecker) permissions).hasBackgroundLocation()) {
                    // ALWAYS also needs network or GPS switched on; with both off the answer is
                    // DISABLED despite the grants. WHEN_IN_USE below is returned without checking
                    // providers.
                    final boolean providerEnabled =
                            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (providerEnabled) {
                        locationPermission = LocationPermission.ALWAYS;
                    } else {
                        locationPermission = LocationPermission.DISABLED;
                    }
                } else {
                    locationPermission = LocationPermission.WHEN_IN_USE;
                }
            } else {
                locationPermission = LocationPermission.DISABLED;
            }
        } catch (Exception e) {
            Logger.logError(context, "FallbackLocationDao", "Failed to determine whether state is enabled", e);
            locationPermission = LocationPermission.DISABLED;
        }
        consumer.accept(locationPermission);
    }

    @SuppressWarnings("MissingPermission")
    public class LocationUpdateListener implements LocationListener {
        /**
         * Lets LocationUpdateTask reach the DAO's context for error logging.
         */
        public final FallbackLocationDao outer = FallbackLocationDao.this;
        /**
         * Set by requestLocation before updates are requested; stays null for a listener that
         * never got that far.
         */
        public LocationResultCallback.LocationWaiter waiter;

        public final void sendTestLocation() {
            Location location = new Location("test");
            // A fix with fixed coordinates, 200-meter accuracy and the current UTC time, delivered
            // as if a provider had reported it.
            location.setAccuracy(200);
            location.setTime(clock.getUtcCalendar().getTimeInMillis());
            location.setLatitude(52.344032287597656);
            location.setLongitude(4.916769981384277);

            databaseThread.enqueue(new LocationUpdateTask(this, location));
        }

        /**
         * Runs as the waiter's stop action; a failure to remove updates is logged, not thrown back
         * into the waiter.
         */
        void stopMonitoringLocationUpdates() {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                Logger.logError(context, "FallbackLocationDao", "Failed to stop monitoring for locations", e);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // The location is not handled on the callback thread; it is queued for databaseThread,
            // where LocationUpdateTask passes it to the waiter.
            databaseThread.enqueue(new LocationUpdateTask(this, location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
