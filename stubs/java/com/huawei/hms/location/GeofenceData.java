// Stand-in for Huawei Mobile Services' GeofenceData (not served by any registry here): only the
// members this library calls. Reads the error code, conversion and geofence ids from an intent.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {
    private static final String EXTRA_ERROR_CODE = "com.huawei.hms.location.EXTRA_GEOFENCE_ERROR_CODE";
    private static final String EXTRA_CONVERSION = "com.huawei.hms.location.EXTRA_GEOFENCE_CONVERSION";
    private static final String EXTRA_GEOFENCE_IDS = "com.huawei.hms.location.EXTRA_GEOFENCE_IDS";
    private static final int NO_ERROR = -1;

    private final int errorCode;
    private final int conversion;
    private final List<Geofence> geofences;

    private GeofenceData(int errorCode, int conversion, List<Geofence> geofences) {
        this.errorCode = errorCode;
        this.conversion = conversion;
        this.geofences = geofences;
    }

    // Ids not added through GeofenceService come back as geofences that only carry the id.
    public static GeofenceData getDataFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                Geofence geofence = GeofenceService.find(id);
                geofences.add(geofence != null ? geofence : new Geofence(id, 0, 0, 0, -1, 0));
            }
        }
        return new GeofenceData(intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_CONVERSION, -1), geofences);
    }

    public boolean isFailure() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }
}
