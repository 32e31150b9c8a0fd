// Stand-in for Huawei Mobile Services' GeofenceService (not served by any registry here): only
// the members this library calls. Keeps the added geofences by PendingIntent and id.
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeofenceService {
    // Shared by all services, since callers ask LocationServices for a new one each time.
    private static final Map<PendingIntent, Map<String, Geofence>> REGISTERED = new HashMap<>();

    GeofenceService() {
    }

    // A geofence with an id already added for the intent replaces the earlier one.
    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null || request.getGeofences().isEmpty()) {
            return TaskResults.failure(new IllegalArgumentException("A geofence list and a PendingIntent are required"));
        }
        synchronized (REGISTERED) {
            Map<String, Geofence> byId = REGISTERED.get(pendingIntent);
            if (byId == null) {
                byId = new LinkedHashMap<>();
                REGISTERED.put(pendingIntent, byId);
            }
            for (Geofence geofence : request.getGeofences()) {
                byId.put(geofence.getUniqueId(), geofence);
            }
        }
        return TaskResults.success(null);
    }

    public Task<Void> deleteGeofenceList(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return TaskResults.success(null);
    }

    // The added geofence with this id, or null.
    static Geofence find(String uniqueId) {
        synchronized (REGISTERED) {
            for (Map<String, Geofence> byId : REGISTERED.values()) {
                Geofence geofence = byId.get(uniqueId);
                if (geofence != null) {
                    return geofence;
                }
            }
        }
        return null;
    }
}
