/*
 * Registers with the Play services activity recognition client for a configurable set of activity
 * transitions, and turns each delivered transition into a trigger for the listener.
 * updateRegistration reads the enable flag and the list of wanted transitions from settings,
 * builds a request and hands it to the task runner through ActivityTransitionRequester, with
 * ActivityRegistrationCallback closing the tracker span when the task finishes. Results arrive as
 * broadcasts to the PendingIntent from getPendingIntent, and handleIntent decodes the first event
 * into a label such as ENTER-WALKING. The registered flag is the shared state that limits
 * registration to once per enabled period.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.location.Marker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ActivityDetectionService implements MonitoringCallback, IntentHandler {
    public final Context context;
    public final Formatter settings;
    public final NotificationLookup contextRegistry;
    public final GoogleTaskRunner taskRunner;
    public final Permissions permissions;

    /**
     * Built lazily by getPendingIntent and then reused, so registration and removal use an
     * identical intent.
     */
    public Intent intent;
    /**
     * Set through setListener; handleIntent skips the callback while it is null.
     */
    public Marker listener;
    public ActivityRecognitionClient client;
    /**
     * Becomes true after the first registration pass while the feature is enabled, and is reset
     * only when the setting turns off.
     */
    public boolean registered = false;

    public ActivityDetectionService(Context context, Formatter settings, NotificationLookup contextRegistry, GoogleTaskRunner taskRunner, Permissions permissions) {
        this.context = context;
        this.settings = settings;
        this.contextRegistry = contextRegistry;
        this.taskRunner = taskRunner;
        this.client = ActivityRecognition.getClient(context);
        this.permissions = permissions;
    }

    @Override
    public Collection<String> getActions() {
        // Same action string that getPendingIntent puts on its intent, which ties delivered
        // transition broadcasts to this handler.
        return Collections.singleton("INTENT_ACTIVITY_DETECTION");
    }

    @Override
    public void updateRegistration(OperationTracker tracker, Option<PlotContext> context) {
        // Registration happens at most once until the setting is turned off; a missing setting
        // counts as disabled.
        if (!registered && ((SettingsRepository) settings).getBoolean("PLOT_ENABLED_TRANSITION_RECOGNITION").getOrElse(Boolean.FALSE)) {
            if (!permissions.hasActivityRecognition()) {
                Logger.log(this.context, context, "BasicActivityDetectionService", "Cannot register for activity detection: no permission granted");
            } else {
                List<ActivityTransition> transitions = new ArrayList<>();
                // Only these five activity types can be requested, so any other entry in the
                // settings list is never matched.
                int[] activityTypes = { DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING };
                Option<List<String>> transitionRecognitionActivities = ((SettingsRepository) settings).getTransitionRecognitionActivities();
                List<String> transitionList = new ArrayList<>();
                // Each type is checked for an ENTER and an EXIT label, so a list of
                // [ENTER-WALKING, EXIT-VEHICLE] yields two transitions in array order: EXIT for
                // IN_VEHICLE first, then ENTER for WALKING.
                if (transitionRecognitionActivities.isDefined()) {
                    for (int activity : activityTypes) {
                        String enter = describeTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER, activity);
                        if (transitionRecognitionActivities.get().contains(enter)) {
                            transitionList.add(enter);
                            transitions.add(new ActivityTransition.Builder()
                                    .setActivityType(activity)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());
                        }
                        String exit = describeTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT, activity);
                        if (transitionRecognitionActivities.get().contains(exit)) {
                            transitionList.add(exit);
                            transitions.add(new ActivityTransition.Builder()
                                    .setActivityType(activity)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());
                        }
                    }
                    Logger.log(this.context, context, "BasicActivityDetectionService", "Adding transition to activity detection: %s", PlotHelpers.collectionToString(transitionList));
                }

                // An undefined list or one with no matching labels sends no request; the flag
                // below is still set.
                if (!transitions.isEmpty()) {
                    ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
                    // The span opened here is closed by ActivityRegistrationCallback once the task
                    // finishes, whether it succeeded or not.
                    tracker.begin("BasicActivityDetectionService_registerForTransitionUpdates");
                    Consumer callback = new ActivityRegistrationCallback(this, tracker, context);
                    taskRunner.runApiTask(client, new ActivityTransitionRequester(this, request), callback);
                }
            }
            // Set even when permission was missing or no request was sent, so a later call does
            // not retry until the setting is disabled and enabled again.
            registered = true;
        }
        // Runs on every call while disabled, so unregister is attempted each time even when
        // nothing was registered.
        if (!((SettingsRepository) settings).getBoolean("PLOT_ENABLED_TRANSITION_RECOGNITION").getOrElse(Boolean.FALSE)) {
            unregister(tracker, context);
            registered = false;
        }
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        // Only the first event of a result is used; later events in the same intent are ignored.
        Option<ActivityTransitionEvent> event = None.getInstance();
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null && !result.getTransitionEvents().isEmpty()) {
                event = new Some<>(result.getTransitionEvents().get(0));
            }
        }

        if (event.isDefined()) {
            String transitionType = describeTransition(event.get().getTransitionType(), event.get().getActivityType());
            // The context carries the transition label, so an exit from a vehicle is recorded as
            // EXIT-VEHICLE.
            Option<PlotContext> context = contextRegistry.createContext(TriggerSource.TRIGGER_TRANSITION, transitionType, ActivityDetectionService.class);
            Logger.log(this.context, context, "BasicActivityDetectionService", "Triggered activity transition: %s", transitionType);
            // The listener must be a GeofenceMatchService; the cast fails for any other Marker.
            if (listener != null) {
                ((GeofenceMatchService) listener).onTransition(tracker, context);
            }
            // The context is released after the listener returns.
            contextRegistry.release(context);
        }
    }

    @Override
    public void unregister(OperationTracker tracker, Option<PlotContext> context) {
        // Without the activity recognition permission nothing is removed and no tracker span is
        // opened.
        if (!permissions.hasActivityRecognition()) {
            return;
        }

        tracker.begin("BasicActivityDetectionService_deregisterActivityDetectionService");

        // Ends the span whether removal succeeded or failed; only failures are logged, with
        // Unknown when no exception is attached.
        Consumer callback = t -> {
            Task task = (Task) t;
            if (!task.isSuccessful()) {
                Logger.log(this.context, context, "BasicActivityDetectionService", "Failed unregistering for transition updates with reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown");
            }
            tracker.end("BasicActivityDetectionService_deregisterActivityDetectionService");
        };
        // Removal uses the same cached intent as registration, so it targets the same
        // subscription.
        taskRunner.runApiTask(client, (t) -> ((ActivityRecognitionClient) t).removeActivityTransitionUpdates(getPendingIntent(this)), callback);
    }

    @Override
    public void setListener(Marker listener) {
        this.listener = listener;
    }

    /**
     * Static and taking the service, so ActivityTransitionRequester can obtain the same intent;
     * the Intent is created once per service.
     */
    public static PendingIntent getPendingIntent(ActivityDetectionService service) {
        if (service.intent == null) {
            service.intent = new Intent(service.context, PlotBroadcastHandler.class);
            service.intent.setAction("INTENT_ACTIVITY_DETECTION");
        }

        // Request code 0 plus the same intent makes each call resolve to the same PendingIntent,
        // with FLAG_UPDATE_CURRENT refreshing its extras; from API level S a PendingIntent must
        // state its mutability, and it is mutable so Play services can attach the transition
        // result.
        return PendingIntent.getBroadcast(service.context, 0, service.intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Builds the TYPE-ACTIVITY label used both to match settings entries and to tag trigger
     * contexts; (EXIT, ON_BICYCLE) gives EXIT-BICYCLE, and an activity outside the switch, such as
     * TILTING with ENTER, gives ENTER-EMPTY.
     */
    public final String describeTransition(int transitionType, int activityType) {
        StringBuilder describe = new StringBuilder();

        String typeName = "EMPTY";
        switch (transitionType) {
        case ActivityTransition.ACTIVITY_TRANSITION_ENTER: typeName = "ENTER"; break;
        case ActivityTransition.ACTIVITY_TRANSITION_EXIT: typeName = "EXIT"; break;
        }

        describe.append(typeName).append("-");

        String activityName = "EMPTY";
        switch (activityType) {
        case DetectedActivity.IN_VEHICLE: activityName = "VEHICLE"; break;
        case DetectedActivity.ON_BICYCLE: activityName = "BICYCLE"; break;
        case DetectedActivity.STILL: activityName = "STILL"; break;
        case DetectedActivity.WALKING: activityName = "WALKING"; break;
        case DetectedActivity.RUNNING: activityName = "RUNNING"; break;
        }

        describe.append(activityName);
        return describe.toString();
    }
}
