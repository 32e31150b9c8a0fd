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
     * Get the beacon monitor, if present.
     */
    Option<TriggerSink> getBeaconMonitor();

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
     * Returns the intent handlers of all components.
     */
    Collection<IntentHandler> getIntentHandlers(DatabaseHelper db);

    /**
     * Get an interface that allows obtaining the current location.
     */
    LocationRequester getLocationRequester();

    /**
     * Version of the Play services or HMS client, if present.
     */
    Option<Integer> getServicesVersion();

    /**
     * Diagnostics, if present.
     */
    Option<Diagnostics> getDiagnostics();

}
