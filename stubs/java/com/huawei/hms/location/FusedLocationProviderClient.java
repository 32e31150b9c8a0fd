// Stand-in for Huawei Mobile Services' FusedLocationProviderClient (not served by any registry
// here): only the members this library calls. Locations come from Android's LocationManager.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves each request from one Android LocationManager provider picked by priority and wraps every
 * location alone in its own LocationResult. HMS Location Kit instead fuses several sources through
 * HMS Core and can batch locations up to the request's max wait time, which this stub never reads.
 */
public class FusedLocationProviderClient {
    // Shared by all clients, since callers ask LocationServices for a new client each time.
    private static final Map<Object, LocationListener> REGISTRATIONS = new HashMap<>();

    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    // The most recent last known location over the enabled providers; null when there is none.
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return TaskResults.success(best);
        } catch (SecurityException e) {
            return TaskResults.failure(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        return register(request, callback, looper, new Listener() {
            @Override
            void deliver(LocationResult result) {
                callback.onLocationResult(result);
            }
        });
    }

    // Each update is sent through the PendingIntent, with the LocationResult in an extra.
    public Task<Void> requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        return register(request, callbackIntent, Looper.getMainLooper(), new Listener() {
            @Override
            void deliver(LocationResult result) {
                Intent fillIn = new Intent();
                result.writeTo(fillIn);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    unregister(callbackIntent);
                }
            }
        });
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        unregister(callback);
        return TaskResults.success(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        unregister(callbackIntent);
        return TaskResults.success(null);
    }

    // A new request for the same callback or intent replaces the earlier one.
    private Task<Void> register(LocationRequest request, Object key, Looper looper, Listener listener) {
        String provider = pickProvider(manager, request.getPriority());
        if (provider == null) {
            return TaskResults.failure(new IllegalStateException("No location provider is enabled"));
        }
        try {
            synchronized (REGISTRATIONS) {
                unregister(key);
                manager.requestLocationUpdates(provider, request.getMinTime(),
                        request.getSmallestDisplacement(), listener, looper);
                REGISTRATIONS.put(key, listener);
            }
            return TaskResults.success(null);
        } catch (SecurityException e) {
            return TaskResults.failure(e);
        }
    }

    private void unregister(Object key) {
        synchronized (REGISTRATIONS) {
            LocationListener listener = REGISTRATIONS.remove(key);
            if (listener != null) {
                manager.removeUpdates(listener);
            }
        }
    }

    // High accuracy prefers GPS, low power avoids it; null when no fitting provider is enabled.
    static String pickProvider(LocationManager manager, int priority) {
        String[] order;
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            order = new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        } else if (priority == LocationRequest.PRIORITY_LOW_POWER) {
            order = new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        } else {
            order = new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
        List<String> enabled = manager.getProviders(true);
        for (String provider : order) {
            if (enabled.contains(provider)) {
                return provider;
            }
        }
        return null;
    }

    private abstract static class Listener implements LocationListener {
        abstract void deliver(LocationResult result);

        @Override
        public void onLocationChanged(Location location) {
            deliver(new LocationResult(Collections.singletonList(location)));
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
