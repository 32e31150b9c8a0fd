// Stand-in for Huawei Mobile Services' LocationSettingsResponse (not served by any registry
// here): the library only receives it; it holds the request that was checked.
package com.huawei.hms.location;

public class LocationSettingsResponse {
    private final LocationSettingsRequest request;

    LocationSettingsResponse(LocationSettingsRequest request) {
        this.request = request;
    }
}
