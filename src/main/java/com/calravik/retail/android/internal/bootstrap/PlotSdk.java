/*
 * Builds and wires a process-wide set of location, matching, notification, sync and storage
 * services behind one lazily created PlotSdk. ensureInstance creates the single instance under
 * instanceLock. Its constructor sets up logging and loads the configuration. initServices then
 * opens the database, registers table schemas, creates the stores and builds the services in
 * dependency order. Most getters build their object on first call, pull dependencies through other
 * getters or straight from fields, cache it in a public field, and some register it as an intent
 * handler keyed by action. getBasicInterface runs initServices once, and the factory from
 * getPlotInterface builds a single PlotTarget from fields that initServices sets, then broadcasts
 * the configuration to it.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.background.CrashlyticsLogger;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.background.LocationComponents;
import com.calravik.retail.android.internal.support.Storage;
import com.calravik.retail.android.internal.common.IdGenerator;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.PermissionChecker;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.support.SegmentationEvaluator;
import com.calravik.retail.android.internal.api.Cache;
import com.calravik.retail.android.internal.api.CompositeLogger;
import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.api.Exportable;
import com.calravik.retail.android.internal.api.Hooks;
import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Provider;
import com.calravik.retail.android.internal.api.Recorder;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.api.Tracker;
import com.calravik.retail.android.internal.database.CampaignTable;
import com.calravik.retail.android.internal.database.CustomRegionFieldsIndexSchema;
import com.calravik.retail.android.internal.database.ContextualPageTable;
import com.calravik.retail.android.internal.database.CooldownGroupStore;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.TableSchema;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.database.EventLogger;
import com.calravik.retail.android.internal.database.NotificationTableMigration;
import com.calravik.retail.android.internal.database.GeohashReader;
import com.calravik.retail.android.internal.database.GeohashTable;
import com.calravik.retail.android.internal.database.SegmentationIndexMigration;
import com.calravik.retail.android.internal.database.LocationHistory;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.NotificationSegmentationHistoryTable;
import com.calravik.retail.android.internal.database.NotificationStatusStore;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.OpenedNotificationStore;
import com.calravik.retail.android.internal.database.GeohashNotificationTable;
import com.calravik.retail.android.internal.database.SegmentationPropertyTable;
import com.calravik.retail.android.internal.database.SentStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.database.SyncDataWriter;
import com.calravik.retail.android.internal.database.TimespanStore;
import com.calravik.retail.android.internal.database.TriggerPropertiesIndexSchema;
import com.calravik.retail.android.internal.dispatch.AttributionEventReceiver;
import com.calravik.retail.android.internal.dispatch.BasicNotificationService;
import com.calravik.retail.android.internal.dispatch.ContextRegistry;
import com.calravik.retail.android.internal.dispatch.ContextualPageReceiver;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.dispatch.MatchRunConfig;
import com.calravik.retail.android.internal.dispatch.EmptyTask;
import com.calravik.retail.android.internal.dispatch.EmulatorTestingController;
import com.calravik.retail.android.internal.dispatch.EventManager;
import com.calravik.retail.android.internal.dispatch.NotificationCallbacks;
import com.calravik.retail.android.internal.dispatch.SettingsService;
import com.calravik.retail.android.internal.dispatch.SentItemsReceiver;
import com.calravik.retail.android.internal.dispatch.ServiceMarker;
import com.calravik.retail.android.internal.dispatch.EmptyListener;
import com.calravik.retail.android.internal.dispatch.StorageMarker;
import com.calravik.retail.android.internal.dispatch.Trigger;
import com.calravik.retail.android.internal.dispatch.ServiceDependencies;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.listener.MatchListener;
import com.calravik.retail.android.internal.fallback.FallbackFactory;
import com.calravik.retail.android.internal.hms.ComponentProvider;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.launcher.LaunchContext;
import com.calravik.retail.android.internal.location.CachingLocationProvider;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.location.MobileServices;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.location.LocationFilter;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.location.TriggerCallback;
import com.calravik.retail.android.internal.location.TriggerComponent;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.logging.FileLogger;
import com.calravik.retail.android.internal.logging.LogArchiver;
import com.calravik.retail.android.internal.geofence.SettingsFactory;
import com.calravik.retail.android.internal.geofence.BeaconMatcher;
import com.calravik.retail.android.internal.geofence.BeaconService;
import com.calravik.retail.android.internal.geofence.ExternalRegionHandler;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.geofence.GeofenceMatcher;
import com.calravik.retail.android.internal.geofence.CommonMatchingService;
import com.calravik.retail.android.internal.geofence.HeartbeatHandler;
import com.calravik.retail.android.internal.geofence.RuleFilter;
import com.calravik.retail.android.internal.http.EventUploader;
import com.calravik.retail.android.internal.http.HttpClient;
import com.calravik.retail.android.internal.http.NetworkClient;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppContext;
import com.calravik.retail.android.internal.platform.AppLinkLauncher;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.platform.DeviceState;
import com.calravik.retail.android.internal.platform.Marker;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.PlatformContext;
import com.calravik.retail.android.internal.platform.PlotLogger;
import com.calravik.retail.android.internal.platform.ServiceEnabledStore;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.platform.StickyNotifier;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Every service field starts null and is filled either by initServices or by the getter that first
 * needs it. Getters check the field, build, assign, and take no lock. Because the fields are
 * public and checked only for null, a value stored in a field before its getter runs is the one
 * the getter returns, and every later dependent receives it.
 */
public final class PlotSdk {
  /**
   * The single SDK object. It is written only by ensureInstance under instanceLock, but read
   * without a lock by the createTarget factory and by getBasicInterface.
   */
  public static PlotSdk instance;
  /**
   * Assigned under interfaceLock only after initServices returns. It is volatile so that the
   * unlocked read on return sees the value written by whichever thread ran initServices.
   */
  public static volatile BasicInterface basicInterface;
  /**
   * Not volatile and set without a lock; see the check in getPlotInterface.
   */
  public static TargetFactory plotInterface;
  /**
   * Guards creation of instance only; the PlotSdk constructor runs while it is held.
   */
  public static final Object instanceLock = new Object();
  /**
   * Guards basicInterface together with the initServices call, so concurrent getBasicInterface
   * callers run initServices at most once between them as long as it succeeds.
   */
  public static final Object interfaceLock = new Object();
  public DeviceInfo deviceInfo;
  /**
   * Holds the MatchRunConfig built in the settings service block of initServices, which needs the
   * framework's permission observer and services version.
   */
  public EmptyListener matchRunConfig;
  /**
   * Holds the LogArchiver, created next to matchRunConfig in initServices.
   */
  public Exportable logArchiver;
  /**
   * Holds the EventUploader built by getSyncService on top of apiClient.
   */
  public Hooks eventSender;
  /**
   * Set once by the createTarget factory; later createTarget calls return it unchanged.
   */
  public PlotTarget target;
  public Settings settings;
  /**
   * Created inside getFrameworkService when still null, then handed to the framework detector.
   */
  public AlarmScheduler alarmScheduler;
  public LocationFilter locationFilter;
  public SettingsService settingsService;
  public SentItemsReceiver sentItemsReceiver;
  public AttributionEventReceiver attributionEventReceiver;
  public ServiceDependencies serviceDependencies;
  /**
   * The composite of beacon service, match service and heartbeat handler, which
   * getGeofenceMatchService attaches to the trigger controller.
   */
  public TriggerCallback triggerCallback;
  /**
   * Shared by getDeviceIdProvider and getCommonMatchingService; whichever runs first creates it,
   * and the other reuses it.
   */
  public Marker marker;
  /**
   * The framework chosen by getFrameworkService: one of LocationComponents, ComponentProvider or
   * FallbackFactory.
   */
  public TriggerComponent frameworkService;
  /**
   * Composite built in initServices and handed to the settings service. It forwards matches to the
   * beacon service, the geofence match service and the external region handler.
   */
  public MatchListener matchListener;
  public GeofenceMatcher geofenceMatcher;
  public GeofenceMatchService geofenceMatchService;
  /**
   * Obtained from the framework by getGeofenceMatchService; that method also gives it
   * triggerCallback.
   */
  public TriggerController triggerController;
  public Permissions permissionChecker;
  /**
   * Always created by initServices, but registered with the context only under the API level
   * condition there.
   */
  public PowerReceiver powerReceiver;
  public StickyNotifier stickyNotifier;
  public Trigger emulatorTestingController;
  public HeartbeatHandler heartbeatHandler;
  /**
   * Stays null if NotificationManagerCompat.from throws in getGeofenceMatchService;
   * HeartbeatHandler then receives null.
   */
  public NotificationManagerCompat notificationManager;
  /**
   * An IdGenerator.Default shared between the sync service and the external region handler.
   */
  public IdGenerator idGenerator;
  public SyncDataWriter syncDataWriter;
  /**
   * Holds the PlatformContext whose network callback getSyncService registers with
   * ConnectivityManager.
   */
  public Provider networkObserver;
  /**
   * Set by initServices only after the segmentation evaluator exists. Getters that read this field
   * directly need it to be set first.
   */
  public NotificationStore notificationStore;
  public DeviceState deviceState;
  public NotificationSegmentationHistoryTable segmentationHistoryTable;
  /**
   * Holds the SettingsFactory built in getFrameworkService from stores that initServices sets.
   */
  public EmptyTask settingsFactory;
  public GeohashReader geohashReader;
  public Clock systemClock;
  public SegmentationEvaluator segmentationEvaluator;
  /**
   * Holds the CooldownStore from initServices.
   */
  public Sink cooldownStore;
  /**
   * Set only by initServices. The framework's tracker, SLC trigger and intent handlers are all
   * built from it.
   */
  public DatabaseHelper databaseHelper;
  /**
   * Holds the DatabaseThreadRunner from initServices, which also queues the event-logger setup on
   * it; it is null before that.
   */
  public AppConfig databaseThread;
  public ContextualPageReceiver contextualPageReceiver;
  public DeviceIdProvider deviceIdProvider;
  public ContextualPageTable contextualPageTable;
  public EventStore eventStore;
  public NotificationStatusStore notificationStatusStore;
  /**
   * Holds the SettingsRepository from initServices. Many getters pass this field directly, so
   * objects built before initServices receive null and keep it.
   */
  public Formatter plotPreferences;
  public MatchRunNotifier matchRunNotifier;
  public NetworkClient apiClient;
  public ContextRegistry contextRegistry;
  public AppContext contextHolder;
  public PlotDiagnostics diagnostics;
  public LocationHistory locationHistory;
  public LocationRequester locationRequester;
  /**
   * Holds the CommonMatchingService returned by getCommonMatchingService.
   */
  public StorageMarker commonMatchingService;
  public EventManager eventManager;
  public BeaconService beaconService;
  /**
   * Holds the RuleFilter; a null value marks the first pass through getBeaconService.
   */
  public ServiceMarker ruleFilter;
  public BeaconMatcher beaconMatcher;
  /**
   * Holds the NotificationRegionStore from initServices.
   */
  public Emitter regionStore;
  public ExternalRegionHandler externalRegionHandler;
  /**
   * Holds the PendingIntentFactory built by getCommonMatchingService.
   */
  public Tracker pendingIntentFactory;
  /**
   * Holds the BasicNotificationService built by getSyncService.
   */
  public NotificationCallbacks syncManager;
  /**
   * Holds the OpenedNotificationStore from initServices.
   */
  public Recorder openedStore;
  /**
   * Holds the SentStore from initServices.
   */
  public Cache sentStore;
  public ActivityLauncher activityLauncher;
  public LaunchContext launchContext;
  public AppLinkLauncher appLinkLauncher;
  /**
   * Maps each intent action to one handler. registerModule uses put, so when two handlers list the
   * same action the later registration wins.
   */
  public final Map<String, IntentHandler> intentHandlers = new HashMap<String, IntentHandler>();
  /**
   * Always the application context, so this process-wide object does not keep an activity or
   * service context alive.
   */
  public final Context appContext;
  /**
   * Its loggers list is swapped for a longer copy by the database task queued in initServices.
   */
  public CompositeLogger compositeLogger;
  /**
   * For example, a files directory of /d/files gives /d/files/plot. The debug FileLogger and the
   * LogArchiver both use it with the ".log" suffix.
   */
  public final String storageDirectory;
  /**
   * A snapshot taken once in the constructor, and getSyncService reads its base URL from it.
   * getConfiguration reloads on each call, so its callers (isDebugMode and getFrameworkService)
   * may see a different value from this field.
   */
  public PlotConfiguration configuration;
  /**
   * Built in the constructor from isTestOrExampleApp and passed to the HTTP client, the framework
   * and the match services.
   */
  public final PerformanceTracer performanceTracer;

  /**
   * Builds the SDK core: a composite logger (Android log plus crash reporting) set as the global
   * support.Logger target, a file logger under "<filesDir>/plot", the configuration, and diagnostics. The
   * logger is set up first so that configuration loading and everything after it can already log.
   * Database-backed services are not created here; they are created later by initServices.
   */
  public PlotSdk(Context context) {
    // Every later system service lookup and store uses this application context, even when the
    // caller passed an activity.
    this.appContext = context.getApplicationContext();

    final PlotLogger basicLogger = new PlotLogger();
    // Only two loggers go in here. The database task queued by initServices later copies this list
    // and appends an EventLogger, giving three.
    final ArrayList<Logger> loggers = new ArrayList<Logger>(3);
    loggers.add(basicLogger);
    loggers.add(new CrashlyticsLogger());
    this.compositeLogger = new CompositeLogger(loggers);
    // The error logger is process-global and static, so a second PlotSdk would replace it;
    // ensureInstance keeps to one instance.
    com.calravik.retail.android.internal.support.Logger.setErrorLogger(this.compositeLogger);

    this.storageDirectory = this.appContext.getFilesDir() + File.separator + "plot";
    // getTimeSource first runs here, so systemClock exists from construction on, and every later
    // getter shares the same Clock.
    com.calravik.retail.android.internal.support.Logger.setDebugLogger(new FileLogger(this.getTimeSource(), this.appContext, this.storageDirectory, ".log"));

    // There are two outcomes: the loaded configuration or, when loading returns null or throws, a
    // configuration carrying the placeholder token string.
    this.configuration = this.getConfiguration().getOrElse(new PlotConfiguration("NO TOKEN PROVIDED"));
    // isDebugMode loads the configuration again instead of reading this.configuration. With no
    // configuration, it falls back to the package name check.
    com.calravik.retail.android.internal.support.Logger.setDebugEnabled(this.isDebugMode());

    this.performanceTracer = new PerformanceTracer(PlotHelpers.isTestOrExampleApp(this.appContext));
    // Called only to build diagnostics now, so getEmulatorTestingController later receives this
    // same instance.
    this.getDiagnostics();
  }

  /**
   * Returns the basic interface for the Plot SDK.
   */
  public static BasicInterface getBasicInterface(final Context context) {
    // Fails before any lock is taken, with the message "context".
    Objects.requireNonNull(context, "context");

    // Instance creation uses instanceLock and finishes before interfaceLock is taken, so this
    // method never holds both locks at once.
    PlotSdk.ensureInstance(context);

    synchronized (interfaceLock) {
      if (PlotSdk.basicInterface == null) {
        // Runs while interfaceLock is held, so a second caller waits until the services exist. If
        // initServices throws, the exception propagates, basicInterface stays null, and the next
        // call runs initServices again on the same instance.
        PlotSdk.instance.initServices();
        // The object has no methods; in this class a non-null basicInterface only marks that
        // initServices finished.
        PlotSdk.basicInterface = new BasicInterface() {
        };
      }
    }

    return PlotSdk.basicInterface;
  }

  /**
   * Returns the factory that creates the Plot target.
   */
  public static TargetFactory getPlotInterface(final Context context) {
    Objects.requireNonNull(context, "context");

    // This check and the assignment are not under a lock. Two threads arriving at the same time
    // may each create a factory, but both factories read the same PlotSdk.instance and its target
    // field.
    if (PlotSdk.plotInterface == null) {
      // Creates the PlotSdk if needed but does not run initServices; that happens only through
      // getBasicInterface.
      PlotSdk.ensureInstance(context);

      // The factory keeps no reference to the context argument; it looks up PlotSdk.instance each
      // time createTarget runs.
      PlotSdk.plotInterface = new TargetFactory() {
        @Override
        public PlotTarget createTarget(final PlotConfiguration configuration) {
          // Read when createTarget is called, not when the factory was made, so it is the instance
          // that ensureInstance created.
          final PlotSdk plotSdk = PlotSdk.instance;

          // Only the first createTarget call builds the target, stores its settings and broadcasts
          // them. getSettings, getDeviceIdProvider and plotPreferences must be ready before this
          // call; plotPreferences is set only by initServices, so getBasicInterface must have run
          // first.
          if (plotSdk.target == null) {
            // plotPreferences and databaseThread are read from fields and are null unless
            // initServices has run; the target keeps whatever values it gets here.
            final PlotTargetImpl target = new PlotTargetImpl(
                    plotSdk.getSettings(),
                    plotSdk.plotPreferences,
                    plotSdk.getDeviceIdProvider(),
                    plotSdk.appContext,
                    configuration.isDebug(),
                    plotSdk.databaseThread
            );
            // Assigned before the addon work and the broadcast, so a call back into createTarget
            // from either one returns this target instead of building another.
            plotSdk.target = target;

            PlotConfiguration configurationCopy = configuration.clone();
            // When clone returns null, addon initialisation is skipped, but the target and the
            // broadcast still go ahead.
            if (configurationCopy != null) {
              // Handed to Plot.executeWhenReady with the target's context and the copy, so later
              // changes to the caller's configuration object do not reach it.
              Plot.executeWhenReady(new AddonInitRunnable(target.context, configurationCopy));
            }

            final Intent intent = target.createIntent();
            final Bundle extras = new Bundle();

            // The public_token key is left out when the configuration has no token.
            if (configuration.getPublicToken() != null) {
              extras.putString("public_token", configuration.getPublicToken());
            }

            // The boolean options are always written, so the receiver always finds these keys.
            extras.putBoolean("enable_on_first_run", configuration.getEnableOnFirstRun());

            extras.putBoolean("add_main_activity_to_back_stack", configuration.isAddMainActivityToBackStack());
            extras.putBoolean("enable_combined_monitoring", configuration.isEnableCombinedMonitoring());
            // The sticky-notification setting and its text are stored as strings, not booleans.
            extras.putString("show_sticky_notification", configuration.getShowOnGoingNotification());
            extras.putString("sticky_notification_text", configuration.getOnGoingNotificationText());
            extras.putBoolean("enable_transition_recognition", configuration.isEnableTransitionRecognition());
            extras.putStringArrayList("transition_recognition_activities", configuration.getTransitionRecognitionActivities());
            extras.putBoolean("private_mode", configuration.isPrivateMode());

            // The cast assumes getSettings always returns a ServiceEnabledStore, which it does
            // because that is the only type it constructs.
            final ServiceEnabledStore settings = (ServiceEnabledStore) target.settings;

            // An empty stored service-enabled value means none has been saved yet. For example, on
            // a first run with enableOnFirstRun true the target gets Some(true); once a value has
            // been saved, the target's enableOnFirstRun is left as it was.
            if (settings.getServiceEnabled().isEmpty()) {
              target.enableOnFirstRun = new Some<Boolean>(configuration.getEnableOnFirstRun());
            }

            // Every option travels in one nested bundle under the "keys" extra.
            intent.putExtra("keys", extras);
            // The broadcast is tagged "BasicPlotInterface" and sent from the target's context.
            PlotHelpers.handleBroadcastIntent("BasicPlotInterface", target.context, intent);
          }

          // Later calls ignore their configuration argument and return the first target.
          return plotSdk.target;
        }
      };
    }

    return PlotSdk.plotInterface;
  }

  /**
   * Creates the PlotSdk only the first time. The constructor runs under instanceLock, so
   * concurrent first callers get one object, and each sees it once the lock is released.
   */
  public static void ensureInstance(final Context context) {
    synchronized (instanceLock) {
      if (PlotSdk.instance == null) {
        PlotSdk.instance = new PlotSdk(context);
      }
    }
  }

  /**
   * The contextual page receiver uses a 900 window; the unit is whatever ContextualPageReceiver
   * defines. contextualPageTable is set only by initServices, so calling this before initServices
   * passes null. eventManager is read as a field here rather than through getEventManager, so it
   * may also be null at that point.
   */
  public final DatabaseMarker getContextualPageReceiver() {
    if (this.contextualPageReceiver == null) {
      // Java evaluates these arguments left to right, so getContextRegistry runs before the
      // eventManager field is read. Building the registry calls getEventManager, which fills that
      // field.
      this.contextualPageReceiver = new ContextualPageReceiver(this.appContext, this.contextualPageTable, this.getTimeSource(),
          900, this.getContextRegistry(), this.eventManager);
      // Registered for its intent actions only when first built.
      this.registerModule(this.contextualPageReceiver);
    }
    return this.contextualPageReceiver;
  }

  /**
   * Builds the location framework once. It fills in its own helpers if absent, gathers them into a
   * MobileServices detector, picks one of three implementations from the configuration and service
   * availability, and registers the chosen framework's intent handlers. In initServices its first
   * call comes from getLocationRequester inside getCommonMatchingService, after all stores are
   * set.
   */
  public final TriggerComponent getFrameworkService() {
    if (this.frameworkService == null) {
      final Clock timeSource = this.getTimeSource();
      if (this.alarmScheduler == null) {
        final AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
        final Clock clock = this.getTimeSource();
        this.alarmScheduler = new AlarmScheduler(alarmManager, clock);
      }
      final AppContext contextHolder = this.getContextHolder();
      // For example, with emulator testing on the value is Integer.MAX_VALUE (2147483647);
      // otherwise it is 180000. It only takes effect while locationFilter is still null below.
      final int maxLocationAge = this.configuration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;
      if (this.locationFilter == null) {
        final Clock clock = this.getTimeSource();
        this.locationFilter = new LocationFilter(clock, false, 100, maxLocationAge);
      }
      if (this.settingsFactory == null) {
        final Context context = this.appContext;
        if (this.deviceState == null) {
          // deviceState is shared with getSyncService; whichever runs first creates it.
          this.deviceState = new DeviceState(context);
        }
        // locationHistory, notificationStore, cooldownStore and regionStore are read from fields,
        // so the factory gets null for any store that initServices has not yet created.
        final Clock clock = this.getTimeSource();
        // Backoff scanner parameters are passed by position and must match SettingsFactory's
        // parameter order: a 5000 to 600000 ms interval range, a 50 km/h maximum speed, a 2000 m
        // maximum accuracy and a 1.5 speed factor.
        this.settingsFactory = new SettingsFactory(context, this.locationHistory, this.notificationStore, this.deviceState,
            this.cooldownStore, clock, this.regionStore, 5000, 600000, 50.0, 2000.0, 1.5);
      }
      if (this.permissionChecker == null) {
        // Shared with getGeofenceMatchService, which passes the same checker to the match service.
        this.permissionChecker = new PermissionChecker(this.appContext);
      }
      final ContextRegistry contextRegistry = this.getContextRegistry();
      // The detector gathers arguments and answers the availability checks. Its fields are read
      // back below to build whichever framework is chosen.
      final MobileServices detector = new MobileServices(this.appContext, timeSource, this.alarmScheduler, contextHolder,
          this.plotPreferences, this.databaseThread, this.locationFilter, this.settingsFactory, this.permissionChecker,
          this.performanceTracer, contextRegistry, false, 15, 2000);

      final Option<PlotConfiguration> configuration = this.getConfiguration();
      // For example, no loadable configuration gives usingFallback false, and detection proceeds.
      // A configuration whose usingFallback() is true skips both availability checks and goes to
      // the fallback.
      final boolean usingFallback = !configuration.isEmpty() && configuration.get().usingFallback();

      // Prefer Google Play Services, then HMS, unless the fallback is configured
      final TriggerComponent framework;
      // Because of the else-if, the second availability check runs only when this first one fails.
      if (!usingFallback && detector.isGoogleServicesAvailable()) {
        com.calravik.retail.android.internal.support.Logger.log(detector.context, None.getInstance(), "FrameworkDetection", "Using Google Play Services");
        framework = new LocationComponents(detector.context, detector.databaseThread, detector.settings,
            detector.clock, detector.locationFilter, detector.performanceTracer, detector.permissions,
            detector.contextRegistry, detector.beaconCallbackDelay);
      } else if (!usingFallback && detector.isHuaweiServicesAvailable()) {
        com.calravik.retail.android.internal.support.Logger.log(detector.context, None.getInstance(), "FrameworkDetection", "Using HMS Services");
        framework = new ComponentProvider(detector.context, detector.databaseThread, detector.settings,
            detector.clock, detector.locationFilter, detector.performanceTracer, detector.permissions,
            detector.contextRegistry, detector.beaconCallbackDelay);
      } else {
        // This error is logged whenever the fallback is chosen, including when the configuration
        // asked for it.
        com.calravik.retail.android.internal.support.Logger.logError(detector.context, "FrameworkDetection",
            "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
        // The fallback takes a different argument list from the other two, including the alarm
        // scheduler, context holder and settings factory.
        framework = new FallbackFactory(detector.context, detector.clock, detector.alarmScheduler,
            detector.contextHolder, detector.settings, detector.locationFilter, detector.databaseThread,
            detector.settingsFactory, detector.permissions, detector.contextRegistry, detector.testLocationEnabled,
            detector.locationTimeoutSeconds);
      }
      // Assigned before the handler loop, so anything in that loop that reaches
      // getFrameworkService gets this framework.
      this.frameworkService = framework;

      // Intent handlers from the chosen framework are registered for intent routing right
      // away. This happens only when the framework is first created, so they are never registered
      // twice.
      for (final IntentHandler intentHandler : framework.getIntentHandlers(this.databaseHelper)) {
        // If an action is already in the map, the framework's handler replaces the earlier one.
        this.registerModule(intentHandler);
      }
    }
    return this.frameworkService;
  }

  /**
   * The device id provider keeps the plotPreferences value it sees on its first call. If
   * createTarget reaches this before initServices, that value is null and is not refreshed.
   */
  public final DeviceIdProvider getDeviceIdProvider() {
    if (this.deviceIdProvider == null) {
      if (this.marker == null) {
        this.marker = new Marker();
      }
      this.deviceIdProvider = new DeviceIdProvider(this.marker, this.plotPreferences);
    }
    return this.deviceIdProvider;
  }

  /**
   * Builds the event manager from the eventStore and plotPreferences fields, so initServices must
   * have set them first. It is registered as an intent handler once.
   */
  public final EventManager getEventManager() {
    if (this.eventManager == null) {
      this.eventManager = new EventManager(this.appContext, this.eventStore, this.getDeviceInfo(),
          SharedInstance.getInstance(this.appContext), this.plotPreferences);
      this.registerModule(this.eventManager);
    }
    return this.eventManager;
  }

  /**
   * Loads the configuration afresh on every call, with no caching. Any exception during loading
   * becomes None.
   */
  public final Option<PlotConfiguration> getConfiguration() {
    try {
      // loadConfiguration returns null when it fails.
      return PlotHelpers.toOption(PlotHelpers.loadConfiguration(this.appContext));
    } catch (final Exception e) {
      return None.getInstance();
    }
  }

  /**
   * Builds the match service and wires it in as a listener of the tracker, the SLC trigger, the
   * contextual page receiver and the location source. The methods it calls into (getBeaconService,
   * and itself through the callbacks array) call back into getGeofenceMatchService. Because
   * geofenceMatchService is already assigned before those calls are made, the re-entrant call
   * returns early instead of recursing forever.
   */
  public final GeofenceMatchService getGeofenceMatchService() {
    if (this.geofenceMatchService == null) {
      // getFrameworkService is called several times in this method; after the first call, each one
      // returns the cached framework.
      final LocationTracker locationTracker = this.getFrameworkService().createTracker(this.databaseHelper);

      // Empty for frameworks that offer no diagnostics, which is why it is checked before
      // setPushListener below.
      final Option<Diagnostics> diagnostics = this.getFrameworkService().getDiagnostics();

      if (this.geofenceMatcher == null) {
        // getMatchRunNotifier and getContextualPageReceiver run here, as arguments, before the
        // match service exists.
        this.geofenceMatcher = new GeofenceMatcher(this.notificationStore,
            this.regionStore, this.plotPreferences, this.commonMatchingService, 200.0F,
            this.performanceTracer, this.getMatchRunNotifier(), this.getContextualPageReceiver(), this.appContext);
      }
      final LocationRequester locationRequester = this.getLocationRequester();
      if (this.triggerController == null) {
        // Fetched once here; the local copy below is what the match service receives.
        this.triggerController = this.getFrameworkService().getTriggerController();
      }
      final TriggerController triggerController = this.triggerController;
      if (this.serviceDependencies == null) {
        final Clock clock = this.getTimeSource();
        // If the framework returned null above, it is asked a second time before
        // serviceDependencies is built.
        if (this.triggerController == null) {
          this.triggerController = this.getFrameworkService().getTriggerController();
        }
        this.serviceDependencies = new ServiceDependencies(clock, this.triggerController, this.regionStore);
      }
      // getSyncService also builds the emulator testing controller and sticky notifier if they are
      // absent.
      final NotificationCallbacks syncService = this.getSyncService();
      final Clock timeSource = this.getTimeSource();
      final EventManager eventManager = this.getEventManager();
      final DeviceIdProvider deviceIdProvider = this.getDeviceIdProvider();
      // This first SLC trigger goes to the service constructor. A second createSlcTrigger call
      // further down is the one given the service as its listener.
      final SlcTriggerBase slcTrigger = this.getFrameworkService().createSlcTrigger(this.databaseHelper);
      if (this.permissionChecker == null) {
        this.permissionChecker = new PermissionChecker(this.appContext);
      }
      final ContextRegistry contextRegistry = this.getContextRegistry();
      final MonitoringCallback locationSource = this.getFrameworkService().getLocationSource();
      final DatabaseMarker contextualPageReceiver = this.getContextualPageReceiver();

      // matchRunNotifier is read from the field, so it is null if no earlier getter built it. The
      // two 5000 values are positional arguments.
      this.geofenceMatchService = new GeofenceMatchService(this.geofenceMatcher,
          locationTracker, locationRequester, triggerController, this.regionStore, this.serviceDependencies,
          syncService, this.plotPreferences, timeSource, eventManager, this.locationHistory,
          diagnostics, deviceIdProvider, slcTrigger, this.permissionChecker,
          this.databaseThread, this.appContext, 5000, 5000,
          this.performanceTracer, this.matchRunNotifier, contextRegistry,
          locationSource, contextualPageReceiver);
      // Assigned and registered before the callbacks are wired. getBeaconService and the
      // recursive getGeofenceMatchService call below depend on this field already being non-null.
      this.registerModule(this.geofenceMatchService);

      if (!diagnostics.isEmpty()) {
        // Only frameworks with diagnostics get the match service as push listener.
        diagnostics.get().setPushListener(this.geofenceMatchService);
      }

      // Reads the field, not the local copy, because triggerController may have been set while this
      // method was running. If the framework returns no trigger source, assigning its callback
      // field throws.
      final TriggerController callbackSource = this.triggerController;
      if (this.triggerCallback == null) {
        final TriggerCallback[] callbacks = new TriggerCallback[3];
        // Re-enters getBeaconService. When ruleFilter is already set, as it is when
        // getBeaconService led here, this nested call builds the BeaconService and returns it.
        callbacks[0] = this.getBeaconService();
        // This re-enters getGeofenceMatchService. It returns the service that was just assigned, which
        // makes the match service one of its own source's callbacks.
        callbacks[1] = this.getGeofenceMatchService();
        if (this.heartbeatHandler == null) {
          final EventManager events = this.getEventManager();
          final Clock clock = this.getTimeSource();
          if (this.notificationManager == null) {
            try {
              // If the manager cannot be obtained, the failure is logged and the field stays null;
              // HeartbeatHandler then receives null.
              this.notificationManager = NotificationManagerCompat.from(this.appContext);
            } catch (Exception ex) {
              Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", ex);
            }
          }
          // Uses the frameworkService field directly; it is set because getFrameworkService ran at
          // the top of this method.
          final PermissionObserver permissionObserver = this.frameworkService.getPermissionObserver();
          this.heartbeatHandler = new HeartbeatHandler(events, clock, this.notificationManager, this.plotPreferences,
              permissionObserver, this.appContext);
        }
        callbacks[2] = this.heartbeatHandler;
        final List<TriggerCallback> callbackList = Arrays.asList(callbacks);
        // Built once; a later pass through this method reuses it even if the three callbacks would
        // differ.
        this.triggerCallback = new TriggerCallback.CompositeTriggerCallback(callbackList);
      }
      final TriggerCallback callback = this.triggerCallback;
      Objects.requireNonNull(callback);
      // Assigning the field replaces any callback previously set on this controller.
      callbackSource.callback = callback;

      final SlcTriggerBase slcListenerTrigger = this.getFrameworkService().createSlcTrigger(this.databaseHelper);
      final GeofenceMatchService service = this.geofenceMatchService;
      Objects.requireNonNull(service);
      slcListenerTrigger.listener = service;

      // The tracker, the second SLC trigger and the location source all report to the same match
      // service.
      locationTracker.setListener(service);

      // Assumes getContextualPageReceiver already ran during construction above; otherwise
      // contextualPageReceiver would be null here.
      this.contextualPageReceiver.geofenceService = new Some<GeofenceMatchService>(this.geofenceMatchService);

      this.getFrameworkService().getLocationSource().setListener(this.geofenceMatchService);
    }
    return this.geofenceMatchService;
  }

  /**
   * Wraps the framework's own requester in a CachingLocationProvider, and the wrapper is what
   * every other service receives. The raw requester is registered for intents only if it is an
   * IntentHandler.
   */
  public final LocationRequester getLocationRequester() {
    if (this.locationRequester == null) {
      final LocationRequester rawProvider = this.getFrameworkService().getLocationRequester();

      if (rawProvider instanceof IntentHandler) {
        this.registerModule((IntentHandler) rawProvider);
      }

      // The wrapper is built once, so every consumer shares one cache.
      this.locationRequester = new CachingLocationProvider(this.getTimeSource(), rawProvider,
          this.plotPreferences, this.appContext);
    }
    return this.locationRequester;
  }

  /**
   * Builds the orchestrator that turns matches into notifications. notificationStore, regionStore,
   * openedStore, sentStore, cooldownStore and segmentationHistoryTable are read straight from
   * fields, so any of them not yet set by initServices are passed as null.
   */
  public final StorageMarker getCommonMatchingService() {
    if (this.commonMatchingService == null) {
      // Shared with getDeviceIdProvider.
      if (this.marker == null) {
        this.marker = new Marker();
      }
      if (this.launchContext == null) {
        // activityLauncher is shared by LaunchContext and AppLinkLauncher. The second null check
        // covers the case where launchContext was set while activityLauncher was not.
        if (this.activityLauncher == null) {
          this.activityLauncher = new ActivityLauncher(this.appContext, this.plotPreferences);
        }
        this.launchContext = new LaunchContext(this.activityLauncher, this.appContext);
      }
      if (this.appLinkLauncher == null) {
        Context context = this.appContext;
        if (this.activityLauncher == null) {
          this.activityLauncher = new ActivityLauncher(context, this.plotPreferences);
        }
        this.appLinkLauncher = new AppLinkLauncher(context, this.activityLauncher);
      }
      if (this.pendingIntentFactory == null) {
        final NotificationManager notificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // FilterableNotification.FACTORY is also passed to the orchestrator below and to
        // SentItemsReceiver.
        this.pendingIntentFactory = new PendingIntentFactory(this.appContext, notificationManager,
                this.getContextHolder(), FilterableNotification.FACTORY);
      }
      final Clock timeSource = this.getTimeSource();
      final EventManager eventManager = this.getEventManager();
      final DeviceInfo deviceInfo = this.getDeviceInfo();
      final Settings filterableNotificationFactory = FilterableNotification.FACTORY;
      final Storage geotriggerFactory = Geotrigger.FACTORY;
      final Lockable wakeLockFactory = SharedInstance.getInstance(this.appContext);
      final MatchRunNotifier matchRunNotifier = this.getMatchRunNotifier();
      final ContextRegistry contextRegistry = this.getContextRegistry();
      // During initServices, this is where getFrameworkService first runs, through
      // getLocationRequester.
      final LocationRequester locationRequester = this.getLocationRequester();
      final CommonMatchingService matchOrchestrator = new CommonMatchingService(this.marker, this.notificationStore,
          this.regionStore, this.openedStore, this.sentStore, this.launchContext, this.appLinkLauncher,
          this.pendingIntentFactory, timeSource, this.plotPreferences, eventManager, deviceInfo, this.cooldownStore,
          filterableNotificationFactory, geotriggerFactory, wakeLockFactory, this.appContext,
          this.segmentationHistoryTable, matchRunNotifier, contextRegistry, locationRequester);
      this.commonMatchingService = matchOrchestrator;
      // Registered for its intent actions once, when first built.
      this.registerModule(matchOrchestrator);
    }
    return this.commonMatchingService;
  }

  /**
   * Builds the event and sync service together with its HTTP client, uploader and network
   * observer. hasBeaconMonitor records whether the framework offers a beacon monitor.
   */
  public final NotificationCallbacks getSyncService() {
    if (this.syncManager == null) {
      // Needs the framework first. For example, a framework that returns an empty beacon monitor
      // gives false.
      final boolean hasBeaconMonitor = !this.getFrameworkService().getBeaconMonitor().isEmpty();

      final EventManager eventManager = this.getEventManager();
      if (this.eventSender == null) {
        if (this.apiClient == null) {
          // The 20 and 10 arguments are positional. The version string here is the same one passed
          // to MatchRunConfig in initServices.
          this.apiClient = new HttpClient(
            this.appContext,
            20,
            10,
            "3.13.1",
            "ExampleVendor",
            this.performanceTracer);
        }

        // The base URL comes from the constructor's configuration snapshot, with a fixed default
        // when it has none.
        this.eventSender = new EventUploader(this.apiClient, this.getTimeSource(), this.getDeviceIdProvider(),
            this.configuration.getBaseUrl().getOrElse("https://client-api.vendor.example/v2/client"), this.performanceTracer, this.plotPreferences);
      }

      final Clock timeSource = this.getTimeSource();
      // Builds the emulator testing controller, which reads databaseThread and plotPreferences
      // from fields set by initServices.
      final Trigger emulatorTestingController = this.getEmulatorTestingController();
      if (this.idGenerator == null) {
        this.idGenerator = new IdGenerator.Default();
      }
      final Context appContext = this.appContext;
      if (this.deviceState == null) {
        this.deviceState = new DeviceState(appContext);
      }
      if (this.networkObserver == null) {
        final PlatformContext platformContext = new PlatformContext(this.appContext);
        // registerNetworkCallback requires the ACCESS_NETWORK_STATE permission and throws
        // SecurityException without it. The null check means the callback is registered once per
        // SDK instance.
        this.networkObserver = platformContext;
        ((ConnectivityManager) platformContext.context.getSystemService(Context.CONNECTIVITY_SERVICE))
            .registerNetworkCallback(new NetworkRequest.Builder().build(), platformContext.networkMonitor);
      }
      final MatchRunNotifier matchRunNotifier = this.getMatchRunNotifier();
      // The numeric arguments are positional and must follow BasicNotificationService's parameter
      // order. syncDataWriter and geohashReader come from initServices.
      this.syncManager = new BasicNotificationService(this.databaseThread, eventManager, this.eventSender, timeSource,
          this.plotPreferences, this.syncDataWriter, this.geohashReader, emulatorTestingController, this.idGenerator,
          hasBeaconMonitor, 300, 7200,
          180, 0.7F, 100,
          30, appContext, this.deviceState, this.networkObserver, this.performanceTracer, matchRunNotifier);
    }
    return this.syncManager;
  }

  /**
   * The last argument is true when isDebugMode holds or the app is a test or example app. For
   * example, a release app whose configuration has debug false gets whatever isTestOrExampleApp
   * returns. The stores and databaseThread are read from fields.
   */
  public final MatchRunNotifier getMatchRunNotifier() {
    if (this.matchRunNotifier == null) {
      this.matchRunNotifier = new MatchRunNotifier(this.notificationStatusStore, this.plotPreferences, this.notificationStore, this.sentStore,
          this.getTimeSource(), this.databaseThread, this.appContext, this.regionStore, (this.isDebugMode() || PlotHelpers.isTestOrExampleApp(this.appContext)));
    }
    return this.matchRunNotifier;
  }

  /**
   * Wraps appContext once; the framework, the pending intent factory and the sticky notifier share
   * it.
   */
  public final AppContext getContextHolder() {
    if (this.contextHolder == null) {
      this.contextHolder = new AppContext(this.appContext);
    }
    return this.contextHolder;
  }

  /**
   * Built from the application context; one SystemInfo serves the event manager, the matching
   * service and the reporters built in initServices.
   */
  public final DeviceInfo getDeviceInfo() {
    if (this.deviceInfo == null) {
      this.deviceInfo = new SystemInfo(this.appContext.getApplicationContext());
    }
    return this.deviceInfo;
  }

  /**
   * The context registry uses a 180000 window, which is 3 minutes if the unit is milliseconds. It
   * logs events through the event manager.
   */
  public final ContextRegistry getContextRegistry() {
    if (this.contextRegistry == null) {
      this.contextRegistry = new ContextRegistry(this.getTimeSource(), this.getEventManager(),
          this.appContext, 180000);
    }
    return this.contextRegistry;
  }

  /**
   * Creates the ServiceEnabledStore named "_plotSettings", the same name SettingsRepository
   * receives in initServices. createTarget casts this field to ServiceEnabledStore.
   */
  public final Settings getSettings() {
    if (this.settings == null) {
      this.settings = new ServiceEnabledStore(this.appContext, "_plotSettings");
    }
    return this.settings;
  }

  /**
   * Uses the context holder from getContextHolder, which the framework shares.
   */
  public final StickyNotifier getStickyNotifier() {
    if (this.stickyNotifier == null) {
      final NotificationManager notificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      this.stickyNotifier = new StickyNotificationFactory(this.appContext, this.getContextHolder(), notificationManager);
    }
    return this.stickyNotifier;
  }

  /**
   * Its diagnostics argument is the PlotDiagnostics created by the constructor, and databaseThread
   * and plotPreferences are read from fields. The cast back to EmulatorTestingController is needed
   * because the field type is Trigger.
   */
  public final Trigger getEmulatorTestingController() {
    if (this.emulatorTestingController == null) {
      this.emulatorTestingController = new EmulatorTestingController(
        this.appContext,
        this.getStickyNotifier(),
        this.databaseThread,
        this.getSettings(),
        this.plotPreferences,
        this.getDiagnostics()
      );
      this.registerModule((EmulatorTestingController) this.emulatorTestingController);
    }
    return this.emulatorTestingController;
  }

  /**
   * Builds the database and all services. This must run once, before getPlotInterface creates a
   * target. Stores are created before the table registrations, and the registrations before the
   * dependent services. getCommonMatchingService, getFrameworkService and the settings service
   * block all rely on the fields set earlier in this method.
   */
  public final void initServices() {
    // Everything below depends on this helper. The schema registrations that follow are appended
    // to its migrations list in the order written.
    this.databaseHelper = new DatabaseHelper(this.appContext, "_plot", 29, false);
    // plotPreferences must exist before the stores and getters below, many of which read this
    // field directly.
    this.plotPreferences = new SettingsRepository(this.databaseHelper, this.getSettings(), this.appContext, "_plotSettings");
    this.eventStore = new EventStore(this.databaseHelper, 30, 2000);
    this.openedStore = new OpenedNotificationStore(this.databaseHelper, 600L);
    this.regionStore = new NotificationRegionStore(this.getTimeSource(), this.databaseHelper);
    this.locationHistory = new LocationHistory(this.databaseHelper, this.getTimeSource(), 5, 10);
    final DatabaseHelper database = this.databaseHelper;
    // These register and create calls add their own schemas. The literal TableSchema entries sit
    // between them, so the list keeps this exact order.
    CooldownGroupStore.registerSchema(database);
    CampaignTable.registerCreateTable(database);
    // segmentation_property declares a foreign key to campaign(id) and is added after
    // CampaignTable registers.
    database.migrations.add(new TableSchema(SegmentationPropertyTable.SCHEMA_NAME,
        "segmentation_property",
        "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)",
        24));
    TimespanStore.registerSchema(database);
    GeohashTable.createTable(database);
    database.migrations.add(new NotificationTableMigration());
    database.migrations.add(new SegmentationIndexMigration());
    GeohashNotificationTable.createTable(database);
    // custom_region_fields and trigger_properties reference notification(id) and are added after
    // NotificationTableMigration, each followed by its index schema. The key column is quoted
    // because KEY is an SQL keyword.
    database.migrations.add(new TableSchema("CustomRegionFields",
        "custom_region_fields",
        "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    database.migrations.add(new CustomRegionFieldsIndexSchema());
    database.migrations.add(new TableSchema("TriggerProperties",
        "trigger_properties",
        "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)",
        24));
    database.migrations.add(new TriggerPropertiesIndexSchema());
    NotificationSegmentationHistoryTable.registerCreateTable(database);
    // Unlike the other literal schemas, the polygon table declares no foreign key.
    database.migrations.add(new TableSchema("PolygonDao",
        "polygon",
        "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);",
        22));
    // These stores need only databaseHelper and plotPreferences, both set above.
    this.contextualPageTable = new ContextualPageTable(this.databaseHelper);
    this.notificationStatusStore = new NotificationStatusStore(this.databaseHelper);
    this.syncDataWriter = new SyncDataWriter(this.databaseHelper, this.plotPreferences);
    final Object sentStoreLock = SentStore.LOCK;
    this.sentStore = new SentStore(this.databaseHelper);
    this.cooldownStore = new CooldownStore(this.databaseHelper);
    this.geohashReader = new GeohashReader(this.databaseHelper);

    final DatabaseThreadRunner databaseRunner = new DatabaseThreadRunner(this.databaseHelper, this.appContext);
    // Assigned before the logger task is queued, because that task reads sdk.databaseThread when
    // it runs.
    this.databaseThread = databaseRunner;
    // Queued on the database runner; adds the event logger to the composite logger
    final DatabaseWork loggerSetup = new DatabaseWork() {
      @Override
      public void execute() {
        final PlotSdk sdk = PlotSdk.this;
        final CompositeLogger compositeLogger = sdk.compositeLogger;
        // Reads eventStore and databaseThread from the SDK at run time; both are set above before
        // the task is queued.
        final EventLogger eventLogger = new EventLogger(sdk.eventStore, sdk.databaseThread, sdk.getTimeSource());
        // The list is copied, extended and swapped in as a whole instead of being changed in
        // place, so code already iterating the old list does not see it change.
        final ArrayList<Logger> loggers = new ArrayList<Logger>(compositeLogger.loggers);
        loggers.add(eventLogger);
        compositeLogger.loggers = loggers;
      }
    };
    // Queue access is guarded by the runner's own lock.
    synchronized (databaseRunner.lock) {
      databaseRunner.queue.add(loggerSetup);
    }
    final Handler runnerHandler = databaseRunner.handler;
    // If the runner has no handler yet, no message is sent here and the task waits in the queue.
    if (runnerHandler != null) {
      runnerHandler.sendEmptyMessage(0);
    }

    // Registered at runtime only when targeting and running on API 26 or newer
    this.powerReceiver = new PowerReceiver();
    boolean canReceiverBeRegistered = false;
    try {
      // For example, an app targeting API 25 on an API 30 device does not register, while one that
      // targets and runs on API 26 or newer does. Any exception while reading the application info
      // leaves registration off.
      if (this.appContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        canReceiverBeRegistered = true;
      }
    } catch (Exception ex) {
      canReceiverBeRegistered = false;
    }
    if (canReceiverBeRegistered) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_POWER_CONNECTED);
      filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      // Listens for power-connected and airplane-mode-changed broadcasts on the application
      // context.
      this.appContext.registerReceiver(this.powerReceiver, filter);
    }

    final Clock storeClock = this.getTimeSource();
    // Built only when absent. segmentationHistoryTable is also read as a field by the matching
    // service.
    if (this.segmentationEvaluator == null) {
      final Clock clock = this.getTimeSource();
      if (this.segmentationHistoryTable == null) {
        this.segmentationHistoryTable = new NotificationSegmentationHistoryTable(this.databaseHelper);
      }
      this.segmentationEvaluator = new SegmentationEvaluator(clock, this.segmentationHistoryTable);
    }
    // The segmentation evaluator and segmentation history table are created first because
    // NotificationStore needs them.
    this.notificationStore = new NotificationStore(storeClock, this.databaseHelper, this.plotPreferences, this.segmentationEvaluator);

    // notificationStore must be set before this point, because the orchestrator is passed the
    // notificationStore field directly.
    this.commonMatchingService = this.getCommonMatchingService();

    // On a fresh instance the framework already exists by now, built through getLocationRequester
    // in getCommonMatchingService, so this returns the cached one.
    this.getFrameworkService();

    // Built once. The match run config and log archiver both need the framework's permission
    // observer and API version, so getFrameworkService has to run first.
    if (this.settingsService == null) {
      final Object settingsServiceLock = SettingsService.LOCK;
      final Clock clock = this.getTimeSource();
      final EventManager eventManager = this.getEventManager();
      if (this.matchRunConfig == null) {
        final EventManager events = this.getEventManager();
        final PermissionObserver permissionObserver = this.getFrameworkService().getPermissionObserver();
        final DeviceInfo deviceInfo = this.getDeviceInfo();
        final Clock reporterClock = this.getTimeSource();
        final Option<Integer> apiVersion = this.getFrameworkService().getServicesVersion();
        // Uses the same version string as the HTTP client in getSyncService.
        this.matchRunConfig = new MatchRunConfig(events, permissionObserver, deviceInfo, this.plotPreferences, reporterClock,
            "3.13.1", apiVersion);
      }
      final Lockable wakeLockFactory = SharedInstance.getInstance(this.appContext);
      if (this.logArchiver == null) {
        final Clock exportClock = this.getTimeSource();
        final DeviceInfo deviceInfo = this.getDeviceInfo();
        final PermissionObserver permissionObserver = this.getFrameworkService().getPermissionObserver();
        final Option<Integer> apiVersion = this.getFrameworkService().getServicesVersion();
        // Uses storageDirectory with the ".log" suffix, the same pair the constructor gave the
        // FileLogger.
        this.logArchiver = new LogArchiver(exportClock, deviceInfo, permissionObserver, this.plotPreferences, this.appContext,
            this.storageDirectory, ".log", apiVersion);
      }
      final StickyNotifier stickyNotifier = this.getStickyNotifier();
      final Trigger emulatorTestingController = this.getEmulatorTestingController();
      final ContextRegistry contextRegistry = this.getContextRegistry();
      // The settings service takes positional options 100 and false, matching SettingsService's
      // parameter order.
      final SettingsService settingsService = new SettingsService(this.appContext, clock, eventManager, this.matchRunConfig,
          wakeLockFactory, this.plotPreferences, this.logArchiver, stickyNotifier, emulatorTestingController, contextRegistry,
          100, false);
      // Assigned and registered before the match listener is built, which can build the beacon and
      // geofence match services.
      this.settingsService = settingsService;
      this.registerModule(settingsService);

      if (this.matchListener == null) {
        // Requested before the match service. On a fresh instance getBeaconService assigns
        // ruleFilter, then enters getGeofenceMatchService, whose nested getBeaconService call
        // builds the BeaconService; the outer call then sets it on the match service. The next
        // line returns the cached match service.
        final BeaconService beaconService = this.getBeaconService();
        final GeofenceMatchService geofenceMatchService = this.getGeofenceMatchService();
        if (this.externalRegionHandler == null) {
          final Clock timeSource = this.getTimeSource();
          if (this.idGenerator == null) {
            this.idGenerator = new IdGenerator.Default();
          }
          // Always true here, since the outer check already found externalRegionHandler null. The
          // BeaconMatcher is therefore rebuilt each time this branch runs.
          if (this.externalRegionHandler == null) {
            final DatabaseMarker contextualPageReceiver = this.getContextualPageReceiver();
            final StorageMarker commonMatchingService = this.getCommonMatchingService();
            final Context appContext = this.appContext;
            final Lockable matcherWakeLockFactory = SharedInstance.getInstance(appContext);
            // BeaconMatcher shares the notification and region stores and the contextual page
            // receiver with the other matchers.
            this.beaconMatcher = new BeaconMatcher(this.notificationStore, this.regionStore, contextualPageReceiver,
                commonMatchingService, appContext, matcherWakeLockFactory);
          }
          final ContextRegistry handlerContextRegistry = this.getContextRegistry();
          final LocationRequester locationRequester = this.getLocationRequester();
          final DatabaseMarker contextualPageReceiver = this.getContextualPageReceiver();
          // idGenerator is shared with the sync service.
          this.externalRegionHandler = new ExternalRegionHandler(timeSource, this.idGenerator,
                  this.beaconMatcher, handlerContextRegistry, locationRequester, contextualPageReceiver, this.plotPreferences, this.appContext);
          this.registerModule(this.externalRegionHandler);
        }
        // Matches are delivered in this order: the beacon service, then the geofence match service,
        // then external regions.
        this.matchListener = new MatchListener.CompositeListener(Arrays.asList(new MatchListener[]{beaconService, geofenceMatchService, this.externalRegionHandler}));
      }
      // Set on every pass through this block, including when matchListener already existed.
      settingsService.matchListener = this.matchListener;
    }

    if (this.attributionEventReceiver == null) {
      // eventManager is read from the field. It is set by this point because earlier getters
      // called getEventManager.
      this.attributionEventReceiver = new AttributionEventReceiver(this.appContext, this.eventManager,
          this.getContextRegistry(), this.getLocationRequester(), this.getTimeSource(), this.plotPreferences);
      this.registerModule(this.attributionEventReceiver);
    }

    if (this.sentItemsReceiver == null) {
      // Gets the same filterable notification and geotrigger factories as the matching service.
      this.sentItemsReceiver = new SentItemsReceiver(this.appContext, this.notificationStore, this.plotPreferences,
          FilterableNotification.FACTORY, Geotrigger.FACTORY, this.sentStore, this.getLocationRequester(),
          this.regionStore, SharedInstance.getInstance(this.appContext));
      this.registerModule(this.sentItemsReceiver);
    }

    // On a fresh instance each of these was already built above, so they return cached objects.
    // They still make sure every service exists, whichever branches ran.
    this.getSyncService();
    this.getCommonMatchingService();
    this.getContextualPageReceiver();
    this.getGeofenceMatchService();
    this.getEmulatorTestingController();
  }

  /**
   * Decides debug mode from a fresh configuration load. For example, a configuration with isDebug
   * true gives true; with no loadable configuration, the answer is whether the package is the test
   * app package.
   */
  public final boolean isDebugMode() {
    final Option<PlotConfiguration> config = this.getConfiguration();
    if (config.isEmpty()) {
      return PlotHelpers.isPackageName(this.appContext, "com.calravik.retail.android.testapp");
    } else {
      return config.get().isDebug();
    }
  }

  /**
   * Lazily makes one Clock shared by every service; the constructor's FileLogger setup is its
   * first caller.
   */
  public final Clock getTimeSource() {
    if (this.systemClock == null) {
      this.systemClock = new Clock();
    }
    return this.systemClock;
  }

  /**
   * Builds the beacon delivery service and connects it to the framework's beacon
   * monitor, if the framework has one.
   */
  public final BeaconService getBeaconService() {
    if (this.beaconService == null) {
        // Fetched before the branch. On the first-pass branch it goes unused, because the nested
        // call that builds the service fetches and wires its own monitor.
        final Option<TriggerSink> beaconMonitor = this.getFrameworkService().getBeaconMonitor();
        // ruleFilter is assigned before getGeofenceMatchService is entered, so the nested
        // getBeaconService call from there skips this branch and builds the BeaconService below.
        if (this.ruleFilter == null) {
            StorageMarker commonMatchingService = this.getCommonMatchingService();
            DatabaseMarker contextualPageReceiver = this.getContextualPageReceiver();
            MatchRunNotifier matchRunNotifier = this.getMatchRunNotifier();
            this.ruleFilter = new RuleFilter(this.notificationStore, this.regionStore, commonMatchingService, this.appContext,
                    contextualPageReceiver, this.performanceTracer, matchRunNotifier);
            // getGeofenceMatchService can call back into this method. On the first pass beaconService
            // is still null, so requireNonNull throws unless that re-entrant call has already
            // built it; that one is kept, so the match service, its callbacks and the listener share it.
            GeofenceMatchService geofenceMatchService = this.getGeofenceMatchService();
            BeaconService currentBeaconService = this.beaconService;
            Objects.requireNonNull(currentBeaconService);
            // This link from the match service to the beacon service is set only on this
            // first-pass branch.
            geofenceMatchService.beaconService = currentBeaconService;
            return currentBeaconService;
        }
        LocationRequester locationRequester = this.getLocationRequester();
        ContextRegistry contextRegistry = this.getContextRegistry();
        DatabaseMarker contextualPageReceiver = this.getContextualPageReceiver();
        this.beaconService = new BeaconService(beaconMonitor,
                this.plotPreferences,
                this.ruleFilter,
                locationRequester,
                this.appContext,
                contextRegistry,
                contextualPageReceiver);
        // The same BeaconService instance becomes the monitor listener, the first trigger callback
        // and the first match listener.
        if (!beaconMonitor.isEmpty()) {
            beaconMonitor.get().setListener(this.beaconService);
        }
    }
    return this.beaconService;
  }

  /**
   * Registers a handler under each action it lists. For example, if handler A lists actions x and
   * y and handler B later lists y, then x maps to A and y maps to B. A null handler throws
   * NullPointerException.
   */
  public final void registerModule(IntentHandler handler) {
    Objects.requireNonNull(handler);
    for (String action : handler.getActions()) {
      this.intentHandlers.put(action, handler);
    }
  }

  /**
   * The constructor calls this, so diagnostics exists from construction on, and later calls return
   * that one object.
   */
  public final PlotDiagnostics getDiagnostics() {
    if (this.diagnostics == null) {
      this.diagnostics = new PlotDiagnostics(this.appContext);
    }
    return this.diagnostics;
  }

  /**
   * Handed out once the library is built in this process.
   */
  public interface BasicInterface {
  }

}
