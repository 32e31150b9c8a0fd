/*
 * Routes a fixed set of intent actions to handlers that change stored settings, start or stop the
 * matching listener, share a log file, record a fake test location or request a foreground update.
 * handleIntent picks the handler by comparing the intent's action. The settings action applies
 * each known bundle key to the settings repository, makes at most one listener update at the end,
 * and then compares recorded app and device state with current values to decide whether to record
 * a "phone_state" event. Most paths get a PlotContext from contextRegistry.createContext, pass it
 * to the listener or logger calls, and release it afterwards.
 */
package com.calravik.retail.android.internal.dispatch;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.EmulatorTestingService;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.api.Exportable;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.logging.LogArchiver;
import com.calravik.retail.android.internal.logging.LogExporter;
import com.calravik.retail.android.internal.listener.MatchListener;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.platform.StickyNotifier;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the Plot settings, log sending, start/stop, test-location and foreground-update intents.
 * matchListener is not set by the constructor, so it must be assigned before any intent
 * reaches this handler.
 */
public class SettingsService implements IntentHandler {
    /** Shared lock object; PlotSdk reads it before building the controller. */
    public static final Object LOCK = new Object();
    /**
     * Replaces the caller's transition list in applySettings when the running app's package
     * matches the fixed package name checked there.
     */
    public static final String[] ACTIVITY_TRANSITIONS = new String[] {
            "ENTER-STILL", "EXIT-STILL"
    };

    /**
     * Declared as Formatter, but every use casts it to SettingsRepository, so the object passed in
     * must be a SettingsRepository or those casts throw ClassCastException.
     */
    public final Formatter settingsStore;
    /**
     * Cast to StickyNotificationFactory wherever the fake-location notification is built, so it
     * must be of that type at runtime.
     */
    public final StickyNotifier notificationHelper;
    /**
     * When false, a detailed log request skips archiving and shows the "No log file is available."
     * toast instead.
     */
    public final boolean logFileEnabled;

    public final Context context;
    public final Clock clock;
    public final EventManager eventManager;
    /**
     * Cast to MatchRunConfig at the end of applySettings, where its settings, device info, plot
     * version and last public key drive the phone-state comparison.
     */
    public final EmptyListener phoneStateSource;
    public final Lockable wakeLockFactory;
    /**
     * Cast to LogArchiver in sendLog for both the detailed archive and the normal export path.
     */
    public final Exportable logArchiver;
    public MatchListener matchListener;
    /**
     * Fallback for Bundle.getInt when the "max_geofences_monitored" key is present but does not
     * hold an int.
     */
    public final int maxGeofencesMonitored;
    /**
     * Cast to EmulatorTestingController when emulator testing and debugging are both switched on.
     */
    public final Trigger emulatorTestingController;

    /**
     * Supplies and takes back the PlotContext values. Each path that calls createContext also
     * calls release on the same value before it returns.
     */
    public NotificationLookup contextRegistry;

    /**
     * Rejects null for all ten object arguments. The two primitives are stored as given, and
     * matchListener is left unset.
     */
    public SettingsService(Context context, Clock clock, EventManager eventManager, EmptyListener phoneStateSource,
            Lockable wakeLockFactory, Formatter settingsStore, Exportable logArchiver,
            StickyNotifier notificationHelper, Trigger emulatorTestingController, NotificationLookup contextRegistry,
            int maxGeofencesMonitored, boolean logFileEnabled) {
        PlotHelpers.requireNonNull(context);
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(eventManager);
        PlotHelpers.requireNonNull(phoneStateSource);
        PlotHelpers.requireNonNull(wakeLockFactory);
        PlotHelpers.requireNonNull(settingsStore);
        PlotHelpers.requireNonNull(logArchiver);
        PlotHelpers.requireNonNull(notificationHelper);
        PlotHelpers.requireNonNull(emulatorTestingController);
        PlotHelpers.requireNonNull(contextRegistry);
        this.context = context;
        this.clock = clock;
        this.eventManager = eventManager;
        this.phoneStateSource = phoneStateSource;
        this.wakeLockFactory = wakeLockFactory;
        this.settingsStore = settingsStore;
        this.logArchiver = logArchiver;
        this.logFileEnabled = logFileEnabled;
        this.maxGeofencesMonitored = maxGeofencesMonitored;
        this.notificationHelper = notificationHelper;
        this.emulatorTestingController = emulatorTestingController;
        this.contextRegistry = contextRegistry;
    }

    /**
     * These seven actions match the branches in handleIntent one for one.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
                "com.calravik.settings",
                "com.calravik.sendlog",
                "com.calravik.sendlog_detailed",
                "com.calravik.internal.stop_service",
                "com.calravik.internal.start_service",
                "com.calravik.test_location",
                "com.calravik.internal.foreground_update");
    }

    /**
     * Reads the stored enabled flag before setting it to true, so the "enable_service" event and
     * the extra update run only on a change from false or never-stored to enabled. start runs
     * every time. Example: a stored true gives only start; an absent flag gives the event, start
     * and update.
     */
    public final void enablePlot(OperationTracker operationsTracker) {
        SettingsRepository settings = (SettingsRepository) settingsStore;
        boolean serviceEnabled = settings.getBoolean("PLOT_SERVICE_ENABLED").getOrElse(false);
        Option<PlotContext> withContext = contextRegistry.createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
        if (!serviceEnabled) {
            Date date = new Date();
            eventManager.addEventWithContext("enable_service", date, new HashMap(), withContext);
        }
        Logger.log(context, withContext, "SettingsService", "Enabling Plot plugin.");
        // The enabled flag is saved before the listener is started.
        settings.setServiceEnabled(true);
        matchListener.start(operationsTracker, withContext);
        if (!serviceEnabled) {
            matchListener.update(operationsTracker, withContext);
        }
        // Releases the context created above after both listener calls have used it.
        contextRegistry.release(withContext);
    }

    /**
     * Handles each key only if the bundle contains it, so missing keys leave stored values alone.
     * Two local flags decide what happens at the end. enabled records that enablePlot already ran
     * in this call. changed records that a token or property change, or force_update, calls for
     * one listener update. After the keys are applied, the method always runs the phone-state
     * comparison and the location-services check.
     */
    public final void applySettings(Bundle parameters, OperationTracker operationsTracker) {
        SettingsRepository settings = (SettingsRepository) settingsStore;
        // This is the value from before anything below changes it. An empty Option means the flag
        // was never stored, which is treated as first run. The later start_plot and final-update
        // checks use this snapshot rather than anything enablePlot writes.
        Option<Boolean> serviceEnabledOpt = settings.getBoolean("PLOT_SERVICE_ENABLED");
        boolean enabled = false;
        // Acts only when the flag was never stored. A stored false, such as after a stop action,
        // is not turned back on by enable_on_first_run.
        if (serviceEnabledOpt.isEmpty() && parameters.getBoolean("enable_on_first_run", false)) {
            enablePlot(operationsTracker);
            enabled = true;
        }

        if (parameters.containsKey("small_icon")) {
            // Bundle.getInt returns 0 if the value under this key is not an int, and that 0 is
            // stored.
            int i = parameters.getInt("small_icon", 0);
            settings.putInt("PLOT_SMALL_ICON", i);
        }
        if (parameters.containsKey("accent_color")) {
            int i = parameters.getInt("accent_color", 0);
            settings.putInt("PLOT_ACCENT_COLOR", i);
        }
        if (parameters.containsKey("max_geofences_monitored")) {
            // Stores the caller's limit. The constructor value is used only when the bundled value
            // is not an int.
            int geofenceCount = parameters.getInt("max_geofences_monitored", maxGeofencesMonitored);
            settings.putInt("PLOT_MAX_GEOFENCES_MONITORED", geofenceCount);
        }

        boolean changed = false;
        // If no token is stored, the new one marks the call as changed, so one update runs at the
        // end. If a different token is stored, the listener is restarted at once, before the new
        // token is saved. An equal token does nothing.
        if (parameters.containsKey("public_token")) {
            Option<String> publicToken = settings.getString("PLOT_PUBLIC_KEY");
            String token = parameters.getString("public_token");
            if (publicToken.isEmpty() || !publicToken.get().equals(token)) {
                if (!publicToken.isEmpty()) {
                    Option<PlotContext> withContext = contextRegistry.createContext(
                            TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
                    matchListener.restart(operationsTracker, withContext);
                    contextRegistry.release(withContext);
                } else {
                    changed = true;
                }
                settings.putSetting("PLOT_PUBLIC_KEY", token);
            }
        }

        if (parameters.containsKey("notification_channel_name")) {
            String channelName = parameters.getString("notification_channel_name");
            // The sentinel string and a real null both remove the stored channel name instead of
            // saving a value.
            if ("*NULL*".equals(channelName)) {
                channelName = null;
            }
            if (channelName == null) {
                settings.remove("PLOT_NOTIFICATION_CHANNEL_NAME");
            } else {
                settings.putSetting("PLOT_NOTIFICATION_CHANNEL_NAME", channelName);
            }
        }

        if (parameters.containsKey("advertiser_id")) {
            // Writes the advertiser id only when it is new or different. Unlike the token, this
            // never triggers a restart or an update.
            Option<String> advertiserId = settings.getString("PLOT_ADVERTISER_ID");
            String pluginId = parameters.getString("advertiser_id");
            if (advertiserId.isEmpty() || !advertiserId.get().equals(pluginId)) {
                settings.putSetting("PLOT_ADVERTISER_ID", pluginId);
            }
        }

        if (parameters.containsKey("advertiser_opt_out")) {
            Option<Boolean> advertiserOptOut = settings
                    .getBoolean("PLOT_ADVERTISER_OPT_OUT");
            // Stored as the strings "true" or "false". The boxed Boolean is compared with equals
            // against the stored value.
            Boolean pluginOptOut = parameters.getBoolean(
                    "advertiser_opt_out", false);
            if (advertiserOptOut.isEmpty()
                    || !advertiserOptOut.get().equals(pluginOptOut)) {
                settings.putSetting("PLOT_ADVERTISER_OPT_OUT", pluginOptOut ? "true" : "false");
            }
        }

        if (parameters.containsKey("property")) {
            // Reads all stored segmentation properties so the incoming pair can be checked against
            // its current value.
            Map<String, String> properties = settings.getProperties();

            // Uses the first two entries as name and value and ignores any others. An array
            // shorter than two entries throws, and that ends the rest of this call.
            String[] propertyParts = parameters.getStringArray("property");
            String propertyName = propertyParts[0];
            String propertyValue = propertyParts[1];

            Logger.log(context, None.getInstance(), "SettingsService", "Setting segmentation property: %s:%s", propertyName, propertyValue);

            // A new or changed value saves the property, drops the beacon notification version,
            // invalidates the listener, marks the call as changed and forces a notifications
            // update. Example: with tier=gold stored, ["tier","gold"] does nothing, while
            // ["tier","silver"] runs all five steps.
            if (!properties.containsKey(propertyName) || !propertyValue.equals(properties.get(propertyName))) {
                settings.putProperty(propertyName, propertyValue, false);
                settings.remove("PLOT_BEACON_NOTIFICATION_VERSION");
                matchListener.invalidate(operationsTracker);
                changed = true;
                settings.setNotificationsForceUpdate(true);
            }
        }

        if (parameters.containsKey("force_update")) {
            // OR-assignment means force_update can only add a change. A false here never clears a
            // change already set by the token or a property.
            changed |= parameters.getBoolean("force_update");
        }

        //
        // Debugging
        //

        if (parameters.containsKey("debug_enabled")) {
            boolean debugEnabled = parameters.getBoolean("debug_enabled");
            settings.putSetting("PLOT_DEBUG_ENABLED", debugEnabled ? "true" : "false");
            Option<Integer> smallIconRes = settings.getInt("PLOT_SMALL_ICON");
            // The notification is shown only when debugging is being turned on and a test location
            // is already stored. It uses id 10000, the same id as the test_location action, so it
            // replaces any earlier one instead of stacking.
            if (debugEnabled && !settings.getTestLocation().isEmpty()) {
                StickyNotificationFactory helper = (StickyNotificationFactory) notificationHelper;
                Notification noti = helper.buildNotification(helper.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIconRes);
                helper.notificationManager.notify(10000, noti);
            }
        }
        if (parameters.containsKey("enable_background_location")) {
            boolean backgroundLocationEnabled = parameters.getBoolean(
                    "enable_background_location");
            settings.putSetting("PLOT_BACKGROUND_LOCATION_ENABLED", backgroundLocationEnabled ? "true" : "false");
        }
        if (parameters.containsKey("emulator_testing")) {
            boolean emulatorLocationEnabled = parameters.getBoolean("emulator_testing");
            settings.putSetting("PLOT_EMULATOR_TESTING", emulatorLocationEnabled ? "true" : "false");
            // Reads the debug flag after any debug_enabled key above has been stored, so one
            // bundle can switch on both debugging and emulator testing.
            boolean debugEnabled = settings.getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false);
            if (debugEnabled && emulatorLocationEnabled)  {
                TimerTriggerTask timerTask = new TimerTriggerTask(this);

                EmulatorTestingController controller = (EmulatorTestingController) emulatorTestingController;
                // The service is started in the foreground and bound with BIND_AUTO_CREATE only
                // when the controller reports that it can start in the foreground.
                if (controller.canStartForeground()) {
                    Intent intent = new Intent(null, null, controller.context, EmulatorTestingService.class);
                    controller.startForegroundCompat(intent);
                    Option<Integer> smallIcon = ((SettingsRepository) controller.preferences).getInt("PLOT_SMALL_ICON");
                    ServiceConnection connection = new EmulatorServiceConnection(controller, smallIcon);
                    controller.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                    // Setting scheduled before enqueueing means repeated settings calls add only
                    // one delayed start, 5000 ms after the first qualifying call. Nothing here
                    // resets the flag.
                    if (!controller.scheduled) {
                        controller.scheduled = true;
                        ((DatabaseThreadRunner) controller.databaseThread).enqueueDelayed(new DelayedStart(controller, timerTask), 5000);
                    }
                }
            }
        }
        if (parameters.containsKey("enable_combined_monitoring")) {
            boolean combinedMonitoringEnabled = parameters.getBoolean(
                    "enable_combined_monitoring");
            settings.putSetting("PLOT_USE_AWARENESS", combinedMonitoringEnabled ? "true" : "false");
        }
        // Skipped when enablePlot already ran in this call, because that already called start. It
        // acts only if the enabled flag had been stored before, even as false, and it calls start
        // without changing that flag. Example: stored false plus start_plot true calls start while
        // the flag stays false.
        if (parameters.containsKey("start_plot") && !enabled) {
            boolean setStart = parameters.getBoolean("start_plot");
            if (!serviceEnabledOpt.isEmpty() && setStart) {
                Option<PlotContext> withContext = contextRegistry.createContext(
                        TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
                matchListener.start(operationsTracker, withContext);
                contextRegistry.release(withContext);
            }
        }
        if (parameters.containsKey("add_main_activity_to_back_stack")) {
            boolean addMainActivityToBackStack = parameters.getBoolean(
                    "add_main_activity_to_back_stack");
            settings.putSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK", addMainActivityToBackStack ? "true" : "false");
        }
        if (parameters.containsKey("show_sticky_notification")) {
            String showStickyNotification = parameters.getString("show_sticky_notification");
            // Stored as the raw string from the bundle, not converted to "true" or "false" like
            // the boolean keys.
            settings.putSetting("PLOT_SHOW_STICKY_NOTIFICATION", showStickyNotification);
        }
        if (parameters.containsKey("sticky_notification_text")) {
            String stickyNotificationText = parameters.getString("sticky_notification_text");
            settings.putSetting("PLOT_STICKY_NOTIFICATION_TEXT", stickyNotificationText);
        }
        if (parameters.containsKey("enable_transition_recognition")) {
            boolean enabledTransitionRecognition = parameters.getBoolean("enable_transition_recognition");
            // For the fixed package name, transition recognition is saved as on whatever the
            // bundle says.
            if (PlotHelpers.isPackageName(context, "com.calravik.retail.android.testapp")) {
                settings.putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", "true");
            } else {
                settings.putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", enabledTransitionRecognition ? "true" : "false");
            }
        }

        if (parameters.containsKey("transition_recognition_activities")) {
            List<String> activities = parameters.getStringArrayList("transition_recognition_activities");
            if (PlotHelpers.isPackageName(context, "com.calravik.retail.android.testapp")) {
                // For the same package, the two fixed transitions in ACTIVITY_TRANSITIONS are
                // saved instead of the caller's list.
                settings.setTransitionRecognitionActivities(Arrays.asList(ACTIVITY_TRANSITIONS));
            } else {
                settings.setTransitionRecognitionActivities(activities);
            }
        }

        if (parameters.containsKey("private_mode")) {
            parameters.getBoolean("private_mode");
            boolean privateMode = parameters.getBoolean("private_mode");
            // Stored as the string "true" or "false", read from the bundle's boolean.
            settings.putSetting("PLOT_PRIVATE_MODE", privateMode ? "true" : "false");
        }

        // Runs one update after all keys are applied, however many changes were flagged. It is
        // skipped when enablePlot ran in this call or when the service was not enabled at the
        // start.
        if (!enabled && changed && serviceEnabledOpt.getOrElse(false)) {
            Option<PlotContext> withContext = contextRegistry.createContext(
                    TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            matchListener.update(operationsTracker, withContext);
            contextRegistry.release(withContext);
        }

        //Log phone state
        MatchRunConfig state = (MatchRunConfig) phoneStateSource;
        // The phone-state values are read from and written to this repository, taken from the
        // state source, not from settingsStore.
        SettingsRepository stateSettings = (SettingsRepository) state.settings;
        //Get last recorded state.
        Option<String> o_appName = stateSettings.getString("PLOT_APP_NAME");
        Option<String> o_appVersion = stateSettings.getString("PLOT_APP_VERSION");
        Option<String> o_platform = stateSettings.getString("PLOT_PLATFORM");
        Option<String> o_platformVersion = stateSettings.getString("PLOT_PLATFORM_VERSION");
        Option<String> o_fram = stateSettings.getString("PLOT_FRAMEWORK");
        Option<String> o_framVer = stateSettings.getString("PLOT_FRAMEWORK_VERSION");
        Option<String> o_hardwareManufac = stateSettings.getString("PLOT_HARDWARE_MANUFACTURER");
        Option<String> o_hardwareModel = stateSettings.getString("PLOT_HARDWARE_MODEL");
        Option<String> o_plotVersion = stateSettings.getString("PLOT_PLOT_VERSION");
        Option<String> o_publicKey = stateSettings.getString("PLOT_PUBLIC_KEY");
        Option<Boolean> o_notifcationFilterBool = stateSettings.getBoolean("PLOT_NOTIFICATION_FILTER");
        Option<Boolean> o_customNotifcationHandlerBool = stateSettings.getBoolean("PLOT_CUSTOM_NOTIFICATION_HANDLER");
        Option<Boolean> o_customGeotriggerHandlerBool = stateSettings.getBoolean("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
        Option<Integer> o_googlePlayServicesVersion = stateSettings.getInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
        Option<Boolean> o_hasEventFilter = stateSettings.getBoolean("PLOT_EVENT_FILTER");

        //Fall back to the stored public key when no last state is known.
        if (state.lastPublicKey == null) {
            state.lastPublicKey = stateSettings.getString("PLOT_PUBLIC_KEY");
        }

        //Collect current state.
        SystemInfo deviceInfo = (SystemInfo) state.deviceInfo;
        String appName = deviceInfo.getAppName();
        String appVersion = deviceInfo.getAppVersion();
        String platform = "Android";
        String release = Build.VERSION.RELEASE;
        // A null release string is reported and stored as "unknown".
        String platformVersion = release == null ? "unknown" : release;
        String frameName = deviceInfo.getFrameworkName();
        String frameVer = deviceInfo.getFrameworkVersion();
        String plotVersion = state.plotVersion;
        String manufacturer = deviceInfo.getManufacturer();
        String deviceModel = deviceInfo.getModel();
        // Three of the flags come from whether a receiver for a fixed action is found. The custom
        // notification handler flag is true when at least one matching receiver is counted.
        boolean hasNotificationFilter = !SystemInfo.findSingleReceiver("plot.FilterNotifications", None.getInstance(),
                deviceInfo.context).isEmpty();
        boolean customNotificationHandler = PlotHelpers.countOpenNotificationReceivers(
                deviceInfo.context) > 0;
        boolean hasCustomGeotriggerHandler = !SystemInfo.findSingleReceiver(
                "plot.HandleGeotriggers", None.getInstance(), deviceInfo.context).isEmpty();
        // Combined monitoring is reported in the event but is not part of the comparison below and
        // is not saved, so changing it alone does not trigger a new phone_state event.
        boolean hasGoogleImprovedLoc = stateSettings.getBoolean("PLOT_USE_AWARENESS").getOrElse(false);
        boolean hasEventFilterBool = SystemInfo.findSingleReceiver(
                "plot.FilterEvents", None.getInstance(), deviceInfo.context).isDefined();



        //compare last state(ls) with current state(cs).
        if ((o_appName.isEmpty() || o_appVersion.isEmpty() || o_platform.isEmpty() || o_platformVersion.isEmpty() || o_hardwareManufac.isEmpty() || o_hardwareModel.isEmpty() || o_fram.isEmpty())
                || !o_appName.get().equals(appName) ||
                !o_appVersion.get().equals(appVersion) ||
                !o_platform.get().equals(platform) ||
                !o_platformVersion.get().equals(platformVersion) ||
                !o_hardwareManufac.get().equals(manufacturer) ||
                !o_hardwareModel.get().equals(deviceModel) ||
                o_plotVersion.isEmpty() || !o_plotVersion.get().equals(plotVersion) ||
                !state.lastPublicKey.equals(o_publicKey) ||
                !o_fram.get().equals(frameName) ||
                !o_framVer.get().equals(frameVer) ||
                !o_googlePlayServicesVersion.equals(state.googlePlayServicesVersion) ||
                o_notifcationFilterBool.isEmpty() || o_notifcationFilterBool.get() != hasNotificationFilter ||
                o_customNotifcationHandlerBool.isEmpty() || o_customNotifcationHandlerBool.get() != customNotificationHandler ||
                o_customGeotriggerHandlerBool.isEmpty() || o_customGeotriggerHandlerBool.get() != hasCustomGeotriggerHandler ||
                o_hasEventFilter.isEmpty() || o_hasEventFilter.get() != hasEventFilterBool) {
            // This branch runs when any recorded value is missing or differs from the current one.
            // Example: after an app update the stored version differs, so the event is recorded
            // and every value is saved again. The remembered key is refreshed so the next call
            // compares against it.
            state.lastPublicKey = o_publicKey;
            final Map<String, String> properties = new HashMap<>(14);
            properties.put("app_name", appName);
            properties.put("app_version", appVersion);
            properties.put("platform", platform);
            properties.put("platform_version", platformVersion);
            properties.put("framework", frameName);
            properties.put("framework_version", frameVer);
            properties.put("plot_version", plotVersion);
            properties.put("hardware_manufacturer", manufacturer);
            properties.put("hardware_model", deviceModel);

            // yesNo turns each boolean into its string form. A missing play services version is
            // sent as the literal "()", and otherwise as its number.
            properties.put("has_notification_filter", state.yesNo(hasNotificationFilter));
            properties.put("has_custom_notification_handler", state.yesNo(customNotificationHandler));
            properties.put("has_custom_geotrigger_handler", state.yesNo(hasCustomGeotriggerHandler));
            properties.put("google_play_services_version", state.googlePlayServicesVersion.isEmpty() ? "()" : state.googlePlayServicesVersion.get() + "");
            properties.put("combined_monitoring", state.yesNo(hasGoogleImprovedLoc));
            properties.put("has_event_filter", state.yesNo(hasEventFilterBool));

            // track the phone state
            state.eventManager.addEvent("phone_state", new Date(), properties);

            //update states in repository.
            stateSettings.putSetting("PLOT_APP_NAME", appName);
            stateSettings.putSetting("PLOT_APP_VERSION", appVersion);
            stateSettings.putSetting("PLOT_PLATFORM", platform);
            stateSettings.putSetting("PLOT_PLATFORM_VERSION", platformVersion);
            stateSettings.putSetting("PLOT_FRAMEWORK", frameName);
            stateSettings.putSetting("PLOT_FRAMEWORK_VERSION", frameVer);
            stateSettings.putSetting("PLOT_HARDWARE_MANUFACTURER", manufacturer);
            stateSettings.putSetting("PLOT_HARDWARE_MODEL", deviceModel);
            stateSettings.putSetting("PLOT_PLOT_VERSION", state.plotVersion);
            stateSettings.putSetting("PLOT_NOTIFICATION_FILTER", hasNotificationFilter ? "true" : "false");
            stateSettings.putSetting("PLOT_EVENT_FILTER", hasEventFilterBool ? "true" : "false");
            stateSettings.putSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER", customNotificationHandler ? "true" : "false");
            stateSettings.putSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER", hasCustomGeotriggerHandler ? "true" : "false");
            // A missing version removes the stored key instead of writing a placeholder.
            if (state.googlePlayServicesVersion.isEmpty()) {
                stateSettings.remove("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
            } else {
                stateSettings.putInt("PLOT_GOOGLE_PLAY_SERVICES_VERSION", state.googlePlayServicesVersion.get());
            }
        }
        // The location services state is checked on every settings call, whether or not anything
        // changed.
        state.permissionObserver.getLocationPermission(new LocationServicesStateHandler(state));
    }

    /**
     * Sends a log file through a share intent in one of three ways. A detailed log with the log
     * file enabled is compressed right away. A detailed log with it disabled goes straight to the
     * "No log file" toast. A normal log is exported later by LogExporter, once the location
     * permission state is reported, and then handed to logSender.
     */
    public final void sendLog(final boolean detailed) {
        //Sends the exported log file through a share intent.
        Consumer logSender = new Consumer() {
            @Override
            public void accept(Object result) {
                // Receives an Option of File. An empty Option means nothing could be produced and
                // only a toast is shown.
                Option logOption = (Option) result;
                if (logOption.isEmpty()) {
                    Toast.makeText(context, "No log file is available.",
                            Toast.LENGTH_LONG).show();
                } else {
                    File log = (File) logOption.get();
                    try {
                        String provider = PlotHelpers.qualifyWithPackageName(context, "plot.debuglogprovider");

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        if (detailed) {
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PlotPlugin-DetailedLog.log.gz");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Hi,\nThis file contains the detailed log from your Android device.");
                        } else {
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Hi,\nThis file contains the debug log from your Android device.\n\nKind Regards,\nThe Support Team");
                        }
                        intent.putExtra(android.content.Intent.EXTRA_STREAM,
                                Uri.parse("content://" + provider + "/gzip/" + log.getName()));
                        // Needed because startActivity is called on a non-Activity Context, which
                        // requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The gzip MIME type limits which apps are offered in the share chooser.
                        intent.setType("application/x-gzip");

                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        if (detailed && logFileEnabled) {
            LogArchiver archiver = (LogArchiver) logArchiver;
            // The archive path is fixed in the cache directory, so the previous archive is deleted
            // first. The result of the delete is ignored, so a missing file is fine.
            String filename = archiver.context.getCacheDir() + File.separator + "plot.log.gz";
            new File(filename).delete();

            List<File> uncompressedFiles = new ArrayList<>();
            uncompressedFiles.add(new File(archiver.context.getCacheDir() + File.separator + "plot.log"));
            Option<File> optionFile;
            try {
                // Only the uncompressed plot.log is archived. An IOException is logged and turns
                // into an empty Option, so the user sees the toast instead.
                archiver.compressLogs(Collections.emptyList(), uncompressedFiles, filename);
                optionFile = new Some<File>(new File(filename));
            } catch (IOException e) {
                Logger.logError(archiver.context, "PublicLogExporter", "Failed to mail log.", e);
                optionFile = None.getInstance();
            }
            logSender.accept(optionFile);
        } else if (detailed) { //Detailed log requested but the log file is disabled.
            logSender.accept(None.getInstance());
        } else {//Mail normal debug log
            LogArchiver archiver = (LogArchiver) logArchiver;
            // A normal debug log is exported once the location permission state is reported, and
            // the sender runs when it finishes.
            archiver.permissionObserver.getLocationPermission(new LogExporter(archiver, true, logSender));
        }
    }

    /**
     * Actions that match no branch are ignored. The settings and start actions catch every
     * Exception, so an exception partway through applySettings stops the remaining keys without
     * reaching the caller.
     */
    @Override
    public void handleIntent(Intent intent, final OperationTracker tracker) {
        if ("com.calravik.settings".equals(intent.getAction())) {
            // A missing "keys" bundle makes the first lookup in applySettings throw, and the catch
            // below absorbs it.
            Bundle bundle = intent.getBundleExtra("keys");
            try {
                applySettings(bundle, tracker);
            } catch (Exception e) {
               e.getMessage();
            }
        } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                enablePlot(tracker);
            } catch (Exception e) {
                e.getMessage();
            }
        } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            // Records "disable_service" only if the service was enabled. The flag is then saved as
            // false and the listener stopped in every case, using the tracker.
            Option<PlotContext> withContext = contextRegistry.createContext(
                    TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            boolean enabled = ((SettingsRepository) settingsStore).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(false);
            if (enabled) {
                Date now = new Date();
                eventManager.addEventWithContext("disable_service", now, new HashMap(), withContext);
            }
            Logger.log(context, withContext, "SettingsService", "Disabling Plot plugin.");
            ((SettingsRepository) settingsStore).setServiceEnabled(false);
            matchListener.stop(tracker);
            contextRegistry.release(withContext);
        } else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLog(false);
        } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLog(true);
        } else if ("com.calravik.test_location".equals(intent.getAction())) {
            // Needs a Location extra under "location". Latitude and longitude are stored as
            // doubles, and the accuracy is stored as a string used as the radius.
            Location location = intent.getParcelableExtra("location");
            Option<PlotContext> withContext = contextRegistry.createContext(
                    TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            float radius = location.getAccuracy();
            // The coordinates are logged to two decimals, so 52.3702,4.8952 is written as
            // 52.37,4.90.
            Logger.log(context, withContext, "SettingsService", "Registering fake location: %.2f,%.2f", location.getLatitude(), location.getLongitude());
            SettingsRepository settings = (SettingsRepository) settingsStore;
            settings.putDouble("PLOT_TEST_LOCATION_LATITUDE", lat);
            settings.putDouble("PLOT_TEST_LOCATION_LONGITUDE", lng);
            settings.putSetting("PLOT_TEST_LOCATION_ACCURACY", "" + radius);
            // Without debugging the location is only stored. With it, notification 10000 is shown
            // and the listener is updated so the fake location is used.
            if (((SettingsRepository) settingsStore).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false)) {
                Option<Integer> smallIconRes = ((SettingsRepository) settingsStore).getInt("PLOT_SMALL_ICON");
                StickyNotificationFactory helper = (StickyNotificationFactory) notificationHelper;
                Notification noti = helper.buildNotification(helper.getAppName(), None.getInstance(), "You are using fake location testing (uses more battery)", smallIconRes);
                helper.notificationManager.notify(10000, noti);
                matchListener.update(tracker, withContext);
            }
            contextRegistry.release(withContext);
        } else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            Option<PlotContext> withContext = contextRegistry.createContext(
                    TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            // Runs one listener update under a new foreground context and then releases it.
            matchListener.update(tracker, withContext);
            contextRegistry.release(withContext);
        }
    }
}
