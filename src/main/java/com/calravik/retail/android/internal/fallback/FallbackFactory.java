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

/**
 * Builds the fallback trigger components, creating each one lazily on first request and then
 * returning the same instance, so every caller shares one scheduler, tracker, controller and
 * location source.
 */
public class FallbackFactory implements TriggerComponent {
    public final Context context;
    public final Clock settings;
    public final AlarmScheduler permissions;
    public final AppContext contextHolder;
    public final Formatter storage;
    public final LocationFilter locationProvider;
    public final AppConfig taskRunner;
    public final EmptyTask dataSource;
    public final Permissions locationConfig;
    public final NotificationLookup serviceLocator;
    public final boolean fallbackEnabled;
    public final int intervalSeconds;

    public FallbackSlcScheduler slcScheduler;
    public LocationScheduler locationScheduler;
    public FallbackLocationDao locationDao;
    public JobAlarmScheduler fallbackDataSetup;

    public FallbackFactory(Context context, Clock settings, AlarmScheduler permissions, AppContext contextHolder,
                           Formatter storage, LocationFilter locationProvider, AppConfig taskRunner, EmptyTask dataSource,
                           Permissions locationConfig, NotificationLookup serviceLocator, boolean fallbackEnabled, int intervalSeconds) {
        this.context = context;
        this.settings = settings;
        this.permissions = permissions;
        this.contextHolder = contextHolder;
        this.storage = storage;
        this.locationProvider = locationProvider;
        this.taskRunner = taskRunner;
        this.dataSource = dataSource;
        this.locationConfig = locationConfig;
        this.serviceLocator = serviceLocator;
        this.fallbackEnabled = fallbackEnabled;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public SlcTriggerBase createSlcTrigger(DatabaseHelper database) {
        // The database argument is only used on the first call; later calls return the existing
        // scheduler even if a different database is passed.
        if (slcScheduler == null) {
            slcScheduler = new FallbackSlcScheduler(
                    context, contextHolder, storage, permissions, database, getLocationDao(), serviceLocator);
        }
        return slcScheduler;
    }

    @Override
    public LocationTracker createTracker(DatabaseHelper database) {
        // As with the SLC trigger, the database passed on later calls is ignored once the tracker
        // exists.
        if (locationScheduler == null) {
            locationScheduler = new LocationScheduler(
                    settings, storage, permissions, contextHolder, dataSource, context, database, serviceLocator);
        }

        return locationScheduler;
    }

    @Override
    public TriggerController getTriggerController() {
        if (fallbackDataSetup == null) {
            fallbackDataSetup = new JobAlarmScheduler(context, permissions, serviceLocator);
        }
        return fallbackDataSetup;
    }

    @Override
    public MonitoringCallback getLocationSource() {
        // Returns a fresh callback on every call whose methods do nothing, so start, marker and
        // stop events have no effect in this fallback.
        return new MonitoringCallback() {
            @Override
            public void updateRegistration(OperationTracker callbackHandler, Option<PlotContext> context) {
            }

            @Override
            public void setListener(Marker marker) {
            }

            @Override
            public void unregister(OperationTracker callbackHandler, Option<PlotContext> context) {
            }
        };
    }

    @Override
    public PermissionObserver getPermissionObserver() {
        // The permission observer and the location requester are the same lazily created object,
        // so both share one listener setup and one timeout.
        return getLocationDao();
    }

    @Override
    public LocationRequester getLocationRequester() {
        return getLocationDao();
    }

    @Override
    public Collection<IntentHandler> getIntentHandlers(DatabaseHelper db) {
        // The three getters are called first so the fields below are non-null; without them the
        // list could hold nulls on a first call.
        createSlcTrigger(db);
        createTracker(db);
        getTriggerController();
        // Order is SLC scheduler, location scheduler, then job alarm scheduler.
        return Arrays.asList(slcScheduler, locationScheduler, fallbackDataSetup);
    }

    @Override
    public Option<Integer> getServicesVersion() {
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
            // The location manager is looked up once, when the location source is first created.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationDao = new FallbackLocationDao(
                    locationManager, settings, context, locationProvider, taskRunner, locationConfig, fallbackEnabled, intervalSeconds);
        }
        return locationDao;
    }

}
