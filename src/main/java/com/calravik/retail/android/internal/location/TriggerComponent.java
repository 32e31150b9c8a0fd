package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

/**
 * Container object for the trigger components.
 */
public interface TriggerComponent {

    /**
     * Get a TriggerSink, if present.
     */
    Option<TriggerSink> getOptionalListener();

    /**
     * Get the TriggerController.
     */
    TriggerController getTriggerController();

    /**
     * Get the location source.
     */
    MonitoringCallback getLocationSource();

    /**
     * Get the observer for location permission changes.
     */
    PermissionObserver getPermissionObserver();

    /**
     * Create a SlcTrigger.
     */
    SlcTriggerBase createSlcTrigger(DatabaseHelper db);

    /**
     * Create a LocationTracker.
     */
    LocationTracker createTracker(DatabaseHelper db);

    /**
     * Returns a collection of beacon triggers.
     */
    Collection<IntentHandler> getBeaconTriggers(DatabaseHelper db);

    /**
     * Get an interface that allows obtaining the current location.
     */
    LocationRequester getLocationRequester();

    /**
     * Retry limit, if present.
     */
    Option<Integer> getRetryLimit();

    /**
     * Diagnostics, if present.
     */
    Option<Diagnostics> getDiagnostics();

}
