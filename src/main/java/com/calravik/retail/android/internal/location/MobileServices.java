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
     * Every dependency except scheduler must be non-null.
     */
    public final PerformanceTracer scheduler;
    public final Context context;
    public final Clock locator;
    public final AlarmScheduler registry;
    public final AppContext config;
    public final Formatter settings;
    public final AppConfig events;
    public final LocationFilter sampler;
    public final EmptyTask storage;
    public final Permissions logger;
    public final NotificationLookup database;
    public final boolean enabled;
    public final int maxRetries;
    public final int maxCount;

    public MobileServices(Context context,
                          Clock locator, AlarmScheduler registry, AppContext config, Formatter settings, AppConfig events, LocationFilter sampler,
                          EmptyTask storage, Permissions logger, PerformanceTracer scheduler,
                          NotificationLookup database,
                          boolean enabled, int maxRetries, int maxCount) {

        this.context = requireNonNull(context);
        this.locator = requireNonNull(locator);
        this.registry = requireNonNull(registry);
        this.config = requireNonNull(config);
        this.settings = requireNonNull(settings);
        this.events = requireNonNull(events);
        this.sampler = requireNonNull(sampler);
        this.storage = requireNonNull(storage);
        this.logger = requireNonNull(logger);
        this.scheduler = scheduler;
        this.database = requireNonNull(database);
        this.enabled = enabled;
        this.maxRetries = maxRetries;
        this.maxCount = maxCount;
    }


    /**
     * Test if gms dependencies are available and app context has google play services installed.
     */
    public final boolean isGoogleServicesAvailable() {
        // Each check fails fast with false if a required class is missing from the app's
        // classpath, before any Play services call that needs those classes.
        try {
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            Class.forName("com.google.android.gms.location.LocationServices");
            Class.forName("com.google.android.gms.nearby.Nearby");
            Class.forName("com.google.android.gms.awareness.FenceClient");
        } catch (ClassNotFoundException e) {
            return false;
        }

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Updating or outdated services also count as available.
        return status == ConnectionResult.SUCCESS
                || status == ConnectionResult.SERVICE_UPDATING
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /**
     * Test if hms dependencies are available and app context has Huawei mobile service installed.
     */
    public final boolean isHuaweiServicesAvailable() {
        try {
            // As with Google, a missing class means the services are not available.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.huawei.hms.location.LocationServices");
            Class.forName("com.huawei.hms.nearby.Nearby");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // status codes accepted as usable services
        int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        // Only these three status codes count as usable.
        return status == 0
                || status == 2
                || status == 9004;

    }
}
