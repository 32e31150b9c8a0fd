/*
 * Supplies the location and trigger components for the fallback path, all built from one shared
 * set of dependencies. The SLC trigger, the location tracker and the trigger controller are each
 * created on first request and cached in a public field, so later calls return the same object.
 * One lazily created FallbackLocationDao serves as the SLC trigger's location source, as the
 * permission observer and as the location requester. getIntentHandlers forces all three handlers
 * into existence before returning them. The monitoring callback does nothing, and the services
 * version, beacon monitor and diagnostics are always empty.
 */
package com.calravik.retail.android.internal.fallback;

import android.content.Context;
import android.location.LocationManager;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.location.TriggerComponent;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

public class FallbackFactory implements TriggerComponent {
    public final Context context;
    public final Clock clock;
    public final AlarmScheduler alarmScheduler;
    public final AppContext contextHolder;
    public final Formatter settings;
    public final LocationFilter locationFilter;
    public final AppConfig databaseThread;
    public final EmptyTask settingsFactory;
    public final Permissions permissions;
    public final NotificationLookup contextRegistry;
    /**
     * When true, the location DAO injects a fixed test location alongside real provider updates.
     */
    public final boolean testLocationEnabled;
    /**
     * Passed unchanged to the location DAO, which multiplies it by 1000 when it sets up each
     * location wait.
     */
    public final int locationTimeoutSeconds;

    /**
     * Lazily filled caches: null until the matching getter or factory method runs, and never reset
     * afterward.
     */
    public FallbackSlcScheduler slcScheduler;
    public LocationScheduler locationScheduler;
    public FallbackLocationDao locationDao;
    public JobAlarmScheduler jobAlarmScheduler;

    public FallbackFactory(Context context, Clock clock, AlarmScheduler alarmScheduler, AppContext contextHolder,
                           Formatter settings, LocationFilter locationFilter, AppConfig databaseThread, EmptyTask settingsFactory,
                           Permissions permissions, NotificationLookup contextRegistry, boolean testLocationEnabled, int locationTimeoutSeconds) {
        this.context = context;
        this.clock = clock;
        this.alarmScheduler = alarmScheduler;
        this.contextHolder = contextHolder;
        this.settings = settings;
        this.locationFilter = locationFilter;
        this.databaseThread = databaseThread;
        this.settingsFactory = settingsFactory;
        this.permissions = permissions;
        this.contextRegistry = contextRegistry;
        this.testLocationEnabled = testLocationEnabled;
        this.locationTimeoutSeconds = locationTimeoutSeconds;
    }

    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper database) {
        // Only the database passed on the first call is used; later calls return the cached
        // scheduler whatever database they pass. The scheduler gets the single DAO from
        // getLocationDao.
        if (slcScheduler == null) {
            slcScheduler = new FallbackSlcScheduler(
                    context, contextHolder, settings, alarmScheduler, database, getLocationDao(), contextRegistry);
        }
        return slcScheduler;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper database) {
        // Same caching rule as the SLC trigger: the first database argument wins.
        if (locationScheduler == null) {
            locationScheduler = new LocationScheduler(
                    clock, settings, alarmScheduler, contextHolder, settingsFactory, context, database, contextRegistry);
        }

        return locationScheduler;
    }

    @Override
    public TriggerController getTriggerController() {
        // Built without a database, so it needs no argument and can be filled from
        // getIntentHandlers as well.
        if (jobAlarmScheduler == null) {
            jobAlarmScheduler = new JobAlarmScheduler(context, alarmScheduler, contextRegistry);
        }
        return jobAlarmScheduler;
    }

    @Override
    public MonitoringCallback getLocationSource() {
        // Returns a new do-nothing callback on every call: registration, listener and unregister
        // requests are accepted and have no effect.
        return new MonitoringCallback() {
            @Override
            public void updateRegistration(OperationTracker tracker, Option<PlotContext> plotContext) {
            }

            @Override
            public void setListener(Marker marker) {
            }

            @Override
            public void unregister(OperationTracker tracker, Option<PlotContext> plotContext) {
            }
        };
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        // Same object as getLocationRequester and the SLC trigger's DAO, so permission checks and
        // location requests share one LocationManager and one set of settings.
        return getLocationDao();
    }

    @Override
    public LocationRequester getLocationRequester() {
        return getLocationDao();
    }

    @Override
    public Collection<IntentHandler> getIntentHandlers(DatabaseHelper db) {
        // These three calls fill the cached fields before they are read; without them the returned
        // list could hold nulls. Each handler is built with db only if it did not exist yet.
        createSlcTrigger(db);
        createTracker(db);
        getTriggerController();
        // Fixed-size list in the order SLC trigger, tracker, trigger controller; adding or
        // removing elements throws.
        return Arrays.asList(slcScheduler, locationScheduler, jobAlarmScheduler);
    }

    @Override
    public Option<Integer> getServicesVersion() {
        // Always empty, like the beacon monitor and diagnostics below.
        return None.getInstance();
    }

    @Override
    public Option<TriggerSink> getBeaconMonitor() {
        return None.getInstance();
    }

    @Override
    public Option<Diagnostics> getDiagnostics() {
        return None.getInstance();
    }

    public final FallbackLocationDao getLocationDao() {
        if (locationDao == null) {
            // Fetched once here and kept by the DAO for every later request.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationDao = new FallbackLocationDao(
                    locationManager, clock, context, locationFilter, databaseThread, permissions, testLocationEnabled, locationTimeoutSeconds);
        }
        return locationDao;
    }

}
