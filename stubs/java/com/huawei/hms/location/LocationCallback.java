// Stand-in for Huawei Mobile Services' LocationCallback (not served by any registry here): only
// the member this library overrides.
package com.huawei.hms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
