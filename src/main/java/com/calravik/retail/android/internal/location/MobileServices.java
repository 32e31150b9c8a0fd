/*
 * Bundles the dependencies that location and beacon services are built from, and reports whether
 * Google Play services or HMS can be used. Each availability check first makes sure the needed
 * library classes can be loaded, returning false as soon as one is missing. Only then does it ask
 * that provider's availability API for the device's status. The fields are set once in the
 * constructor and are read directly by other code.
 */
package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.internal.bootstrap.PlotHelpers.requireNonNull;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Permissions;

/**
 * Wrapper class for different services available on mobile devices from different providers
 *
 */
public final class MobileServices {
    /**
     * Every dependency except performanceTracer must be non-null.
     */
    public final PerformanceTracer performanceTracer;
    public final Context context;
    public final Clock clock;
    public final AlarmScheduler alarmScheduler;
    public final AppContext contextHolder;
    public final Formatter settings;
    public final AppConfig databaseThread;
    public final LocationFilter locationFilter;
    public final EmptyTask settingsFactory;
    public final Permissions permissions;
    public final NotificationLookup contextRegistry;
    public final boolean testLocationEnabled;
    public final int locationTimeoutSeconds;
    public final int beaconCallbackDelay;

    /**
     * The three trailing primitive settings are stored as passed, with no range check.
     */
    public MobileServices(Context context,
                          Clock clock, AlarmScheduler alarmScheduler, AppContext contextHolder, Formatter settings, AppConfig databaseThread, LocationFilter locationFilter,
                          EmptyTask settingsFactory, Permissions permissions, PerformanceTracer performanceTracer,
                          NotificationLookup contextRegistry,
                          boolean testLocationEnabled, int locationTimeoutSeconds, int beaconCallbackDelay) {

        this.context = requireNonNull(context);
        this.clock = requireNonNull(clock);
        this.alarmScheduler = requireNonNull(alarmScheduler);
        this.contextHolder = requireNonNull(contextHolder);
        this.settings = requireNonNull(settings);
        this.databaseThread = requireNonNull(databaseThread);
        this.locationFilter = requireNonNull(locationFilter);
        this.settingsFactory = requireNonNull(settingsFactory);
        this.permissions = requireNonNull(permissions);
        this.performanceTracer = performanceTracer;
        this.contextRegistry = requireNonNull(contextRegistry);
        this.testLocationEnabled = testLocationEnabled;
        this.locationTimeoutSeconds = locationTimeoutSeconds;
        this.beaconCallbackDelay = beaconCallbackDelay;
    }


    /**
     * Test if gms dependencies are available and app context has google play services installed.
     */
    public final boolean isGoogleServicesAvailable() {
        // Class.forName loads each class by name, and the first one that is missing ends the check
        // with false. So WorkManager is required here as well as the Play services client,
        // location, nearby and awareness classes.
        try {
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
            Class.forName("com.google.android.gms.awareness.FenceClient");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // Besides SUCCESS, an install that is updating or needs a version update also counts as
        // available, so callers may go ahead while Play services still has to be updated.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS
                || status == ConnectionResult.SERVICE_UPDATING
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /**
     * Test if hms dependencies are available and app context has Huawei mobile service installed.
     */
    public final boolean isHuaweiServicesAvailable() {
        try {
            // The HMS check needs WorkManager and the HMS location and nearby classes; unlike the
            // Google check, it looks for no awareness or client API classes.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.huawei.hms.location.LocationServices");
            Class.forName("com.huawei.hms.nearby.Nearby");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // status codes accepted as usable services
        int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        // Any status other than these three values makes the method return false.
        return status == 0
                || status == 2
                || status == 9004;

    }
}
