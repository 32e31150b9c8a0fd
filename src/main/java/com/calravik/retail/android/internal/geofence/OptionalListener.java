package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

/**
 * Receives one location result for a pending match run and passes the stored plot context on.
 */
public class OptionalListener implements LocationResultCallback {
    public final Option plotContext;
    public final CommonMatchingService service;

    public OptionalListener(final CommonMatchingService service, final Option plotContext) {
        this.service = service;
        this.plotContext = plotContext;
    }

    /**
     * The location may be empty; it is logged as given, and the context is released either way.
     */
    @Override
    public void onLocation(final Option<LocationWithAccuracy> location) {
        service.eventManager.logLocationAcquired(
                new Date(),
                location,
                plotContext
        );
        // Runs after the analytics call, so the acquisition is logged before the context is released.
        service.contextRegistry.release(plotContext);
    }
}
