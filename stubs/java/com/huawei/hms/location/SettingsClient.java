// Stand-in for Huawei Mobile Services' SettingsClient (not served by any registry here): only the
// members this library calls. Settings pass when every request has an enabled provider.
package com.huawei.hms.location;

import android.content.Context;
import android.location.LocationManager;

import com.huawei.hmf.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.getRequests()) {
            if (FusedLocationProviderClient.pickProvider(manager, locationRequest.getPriority()) == null) {
                // Plain failure here; HMS gives a ResolvableApiException offering a settings
                // dialog.
                return TaskResults.failure(new IllegalStateException("Location settings are not satisfied"));
            }
        }
        return TaskResults.success(new LocationSettingsResponse(request));
    }
}
