/*
 * Uses the Huawei activity identification service to watch for entering or leaving walking,
 * running, vehicle, still or bicycle, and forwards each reported transition to a listener.
 * updateRegistration is the entry point: it creates or deletes conversion updates according to a
 * boolean setting, and both paths use one cached broadcast PendingIntent. Each asynchronous create
 * or delete is bracketed by tracker.begin and contextRegistry.acquire, which are closed by end and
 * release in its completion handler. Broadcasts come back through handleIntent, which names the
 * transition, creates a trigger context, calls the listener and releases the context.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.ActivityConversionData;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationData;
import com.huawei.hms.location.ActivityIdentificationService;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.MonitoringCallback;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Huawei activity-conversion recognition. It registers for enter and exit transitions that are
 * enabled in settings, and turns the incoming broadcasts into transition triggers.
 */
public class ActivityTransitionDetector
        implements MonitoringCallback, IntentHandler {

    public final Context context;
    public ActivityIdentificationService activityService;
    public final NotificationLookup contextRegistry;
    public final Formatter settings;
    public final Permissions permissions;
    public final HmsTaskRunner taskRunner;
    /**
     * Built once by createPendingIntent and reused, so register and unregister produce equal
     * PendingIntents.
     */
    public Intent intent;
    /**
     * May be null, in which case handleIntent logs the transition without notifying anyone.
     */
    public Marker listener;
    /**
     * Changed only by updateRegistration. It becomes true once register has been invoked, even
     * when register returned early for lack of permission or matching names.
     */
    public boolean registered = false;

    public ActivityTransitionDetector(Context context,
                               Formatter settings,
                               NotificationLookup contextRegistry,
                               Permissions permissions,
                               HmsTaskRunner taskRunner) {
        this.context = context;
        this.settings = settings;
        this.contextRegistry = contextRegistry;
        // Obtained once at construction and used both to create and to delete conversion updates.
        this.activityService = ActivityIdentification.getService(this.context);
        this.permissions = permissions;
        this.taskRunner = taskRunner;
    }

    /**
     * The single action matches the one set on the intent in createPendingIntent.
     */
    @Override
    public Collection<String> getActions() {
        return
                Collections.singleton("INTENT_ACTIVITY_DETECTION");
    }

    /**
     * With the setting on, register runs only while registered is false. With the setting off or
     * missing, unregister runs on every call, whether or not anything was registered. Example: on,
     * then off gives register on the first call and unregister on the second, leaving registered
     * false.
     */
    @Override
    public void updateRegistration(OperationTracker tracker, Option<PlotContext> context) {
        if (!registered && ((SettingsRepository) settings).getBoolean(
                "PLOT_ENABLED_TRANSITION_RECOGNITION").getOrElse(false)) {
            register(tracker, context);
            registered = true;
        }

        if (!((SettingsRepository) settings).getBoolean(
                "PLOT_ENABLED_TRANSITION_RECOGNITION").getOrElse(false)) {
            unregister(tracker, context);
            registered = false;
        }
    }

    /**
     * Needs activity-recognition permission; without it, only a log line is written and nothing is
     * begun or acquired.
     */
    public final void register(OperationTracker tracker, final Option<PlotContext> context) {
        if (!permissions.hasActivityRecognition()) {
            Logger.log(
                    this.context,
                    context,
                    "BasicActivityDetectionService",
                    "Cannot register for activity detection: no permission granted");
            return;
        }

        ArrayList<ActivityConversionInfo> conversionInfos =
                new ArrayList<ActivityConversionInfo>();

        Option<List<String>> activities =
                ((SettingsRepository) settings).getTransitionRecognitionActivities();
        ArrayList<String> activityList = new ArrayList<String>();

        // Five activity types times two directions give ten candidate names, and only those listed
        // in the setting are registered. For example, a setting of ENTER-WALKING and EXIT-BICYCLE
        // builds two ActivityConversionInfo entries. BIKE is named BICYCLE, so a setting entry
        // EXIT-BIKE matches nothing. A missing setting leaves the list empty.
        if (activities.isDefined()) {
            int[] types = {
                    ActivityIdentificationData.VEHICLE,
                    ActivityIdentificationData.BIKE,
                    ActivityIdentificationData.STILL,
                    ActivityIdentificationData.WALKING,
                    ActivityIdentificationData.RUNNING
            };

            for (int type : types) {
                int[] conversions = {
                        ActivityConversionInfo.ENTER_ACTIVITY_CONVERSION,
                        ActivityConversionInfo.EXIT_ACTIVITY_CONVERSION
                };
                for (int conversion : conversions) {
                    String name = getTransitionName(conversion, type);
                    if (activities.get().contains(name)) {
                        activityList.add(name);
                        conversionInfos.add(
                                new ActivityConversionInfo.Builder()
                                        .setActivityType(type)
                                        .setConversionType(conversion)
                                        .build());
                    }
                }
            }

            // Log the activity list
            Logger.log(this.context,
                    context,
                    "BasicActivityDetectionService",
                    "Adding transition to activity detection: %s",
                    PlotHelpers.collectionToString(activityList));
        }

        // If no names matched, nothing is registered, and begin and acquire are never called, so
        // no end or release is owed.
        if (!conversionInfos.isEmpty()) {
            ActivityConversionRequest conversionRequest = new ActivityConversionRequest(conversionInfos);
            // The name passed to begin must equal the one passed to end in onRegisterResult.
            tracker.begin("BasicActivityDetectionService");
            // This acquire is matched by release in onRegisterResult when the task
            // completes.
            contextRegistry.acquire(context);
            Task<Void> task = activityService.createActivityConversionUpdates(conversionRequest, createPendingIntent());

            // The consumer hands the finished task to onRegisterResult, the only place the begin
            // and acquire above are closed.
            taskRunner.runWhenComplete(task, new Consumer() {
                @Override
                public void accept(Object task) {
                    onRegisterResult(context, tracker, (Task<Void>) task);
                }
            });
        }
    }

    /**
     * Intents without conversion data, or with an empty list, produce no trigger. When several
     * conversions arrive in one intent, only the first is reported.
     */
    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        Option<ActivityConversionData> option;
        if (ActivityConversionResponse.containDataFromIntent(intent)) {
            ActivityConversionResponse response = ActivityConversionResponse
                    .getDataFromIntent(intent);
            if (response != null && !response.getActivityConversionDatas().isEmpty()) {
                if (response.getActivityConversionDatas().isEmpty()) {
                    option = None.getInstance();
                } else {
                    option = new Some<>(response.getActivityConversionDatas().get(0));
                }
            } else {
                option = None.getInstance();
            }
        } else {
            option = None.getInstance();
        }

        if (option.isDefined()) {
            ActivityConversionData activityConversionData = option.get();
            // Example: an EXIT conversion with activity type VEHICLE gives EXIT-VEHICLE, the same
            // form of name used in the setting, and it becomes the trigger context's name.
            String transitionName =
                    getTransitionName(
                            activityConversionData.getConversionType(),
                            activityConversionData.getActivityType());

            // A new trigger context is created for each transition and released once the listener
            // has run.
            Option<PlotContext> context = this.contextRegistry.createContext(
                    TriggerSource.TRIGGER_TRANSITION,
                    transitionName,
                    ActivityTransitionDetector.class);

            Logger.log(this.context,
                    context,
                    "BasicActivityDetectionService",
                    "Triggered activity transition: %s",
                    transitionName);

            // The listener runs synchronously, so the release below happens only after
            // onTransition returns.
            if (listener != null) {
                ((GeofenceMatchService) listener).onTransition(tracker, context);
            }
            contextRegistry.release(context);
        }
    }

    /**
     * Logs the outcome, using the exception message, or Unknown when the task failed without an
     * exception. It then closes the begin and acquire made in register, whether or not the task
     * succeeded.
     */
    private void onRegisterResult(Option<PlotContext> contextOption,
                                  OperationTracker tracker,
                                  Task<Void> task) {
        if (task.isSuccessful()) {
            Logger.log(this.context,
                    contextOption,
                    "BasicActivityDetectionService",
                    "Successfully registered for transition updates");
        } else {
            Logger.log(
                    this.context,
                    contextOption,
                    "BasicActivityDetectionService",
                    "Failed registering for transition updates with reason: %s",
                    task.getException() != null ? task.getException().getMessage() : "Unknown"
            );
        }
        tracker.end("BasicActivityDetectionService");
        contextRegistry.release(contextOption);
    }

    /**
     * The cached Intent and fixed request code make every call return a PendingIntent equal to the
     * first. That equality is what lets deleteActivityConversionUpdates match the registration
     * made by createActivityConversionUpdates. FLAG_UPDATE_CURRENT keeps that one PendingIntent
     * and refreshes its extras.
     */
    public final PendingIntent createPendingIntent() {
        if (intent == null) {
            intent = new Intent(context, PlotBroadcastHandler.class);
            intent.setAction("INTENT_ACTIVITY_DETECTION");
        }

        // An arbitrary PendingIntent request code
        int code = 0;
        // From Android 12 a mutability flag is required. FLAG_MUTABLE is used there so the service
        // can add its result data to the delivered intent, and older versions get no extra flag.
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Without activity-recognition permission this returns at once, with no tracker or context
     * calls to balance.
     */
    @Override
    public void unregister(OperationTracker tracker, Option<PlotContext> context) {
        if (!permissions.hasActivityRecognition()) {
            return;
        }

        // The removal call runs before begin and acquire. Their matching end and release
        // happen in onUnregisterResult.
        Task<Void> task = activityService.deleteActivityConversionUpdates(createPendingIntent());
        tracker.begin("BasicActivityDetectionService");
        contextRegistry.acquire(context);

        taskRunner.runWhenComplete(task, new Consumer() {
            @Override
            public void accept(Object ob) {
                onUnregisterResult(context, tracker, (Task) ob);
            }
        }
        );
    }

    /**
     * Success is silent and only failures are logged; end and release run for either outcome.
     */
    private void onUnregisterResult(Option<PlotContext> context,
                                    OperationTracker tracker,
                                    Task task) {
        if (!task.isSuccessful()) {
            Logger.log(
                    this.context,
                    context,
                    "BasicActivityDetectionService",
                    "Failed unregistering for transition updates with reason: %s",
                    task.getException() != null ? task.getException().getMessage() : "Unknown");
        }

        tracker.end("BasicActivityDetectionService");
        contextRegistry.release(context);
    }

    /**
     * Replaces any previous listener, and passing null stops notifications from handleIntent.
     */
    @Override
    public void setListener(Marker listener) {
        this.listener = listener;
    }

    /**
     * Builds DIRECTION-ACTIVITY, with either part EMPTY when its code is not one of the handled
     * constants. Example: ENTER with WALKING gives ENTER-WALKING, and ENTER with an unhandled
     * activity type gives ENTER-EMPTY.
     */
    public final String getTransitionName(int conversionType, int activityType) {
        StringBuilder builder = new StringBuilder();
        String direction = "EMPTY";

        switch (conversionType) {
            case ActivityConversionInfo.ENTER_ACTIVITY_CONVERSION:
                direction = "ENTER";
                break;
            case ActivityConversionInfo.EXIT_ACTIVITY_CONVERSION:
                direction = "EXIT";
                break;
        }
        builder.append(direction).append("-");

        String activity = "EMPTY";
        switch (activityType) {
            case ActivityIdentificationData.WALKING:
                activity = "WALKING";
                break;
            case ActivityIdentificationData.RUNNING:
                activity = "RUNNING";
                break;
            case ActivityIdentificationData.VEHICLE:
                activity = "VEHICLE";
                break;
            case ActivityIdentificationData.STILL:
                activity = "STILL";
                break;
            case ActivityIdentificationData.BIKE:
                activity = "BICYCLE";
                break;
        }
        builder.append(activity);

        return builder.toString();
    }
}
