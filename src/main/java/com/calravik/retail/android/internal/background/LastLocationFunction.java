/*
 * Transformer that turns the FusedLocationProviderClient handed in by the task runner into the
 * Task from getLastLocation, whose completion LastLocationCallback handles.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.calravik.retail.android.internal.support.Transformer;

public class LastLocationFunction implements Transformer {

    /**
     * The LocationUpdateCallback argument is accepted but not stored.
     */
    public LastLocationFunction(GoogleLocationDao.LocationUpdateCallback locationUpdateCallback) {
    }

    @Override
    public Object apply(Object object) {
        FusedLocationProviderClient client = (FusedLocationProviderClient) object;
        return client.getLastLocation();
    }
}
