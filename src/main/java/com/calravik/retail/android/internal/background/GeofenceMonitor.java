/*
 * Google Play services geofencing backend for the monitoring base class: it adds and clears fences
 * through a fresh GeofencingClient per call, and decodes geofence broadcasts into sets of
 * triggered ids for the listener. Add and clear both first check Play services availability, then
 * continue with AddGeofencesContinuation or RemoveGeofencesContinuation, and the task runner
 * delivers the final task to the caller's callback. Two kinds of fence exist: campaign fences from
 * buildFence keyed by notification id, and exit-only loaded-area fences from createFence whose ids
 * handleFenceIntent filters out. All fences share the base class broadcast intent, which is what
 * clear removes by.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceMonitor extends GeofenceMonitoringService {
    public final Context context;
    public NotificationLookup contextRegistry;
    public GoogleTaskRunner taskRunner;

    public GeofenceMonitor(Context ctx, Formatter settings, GoogleTaskRunner taskRunner, Permissions permissions, NotificationLookup contextRegistry) {
        super(ctx, settings, permissions, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = ctx;
        this.taskRunner = taskRunner;
        this.contextRegistry = contextRegistry;
    }

    @Override
    public void clear(Consumer callback) {
        GeofencingSession session = new GeofencingSession(context, LocationServices.getGeofencingClient(context));
        // Removal is by PendingIntent, so every fence registered with that intent goes, campaign
        // and loaded-area alike.
        PendingIntent intent = getBroadcastIntent();

        // Clearing removes any geofences already registered with this intent, so
        // stale ones from an earlier run are cleared.
        Task<Void> task = GoogleApiAvailability.getInstance().checkApiAvailability(session.client)
            .continueWithTask(new RemoveGeofencesContinuation(session, intent));

        // The callback receives the chained task, which succeeds with null when Play services is
        // unavailable.
        taskRunner.deliverResult(task, callback);
    }

    @Override
    public void handleFenceIntent(Intent intent, OperationTracker tracker) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Errors are logged with a readable message and nothing reaches the listener.
        if (event.hasError()) {
            String errorMessage;
            switch (event.getErrorCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorMessage = "Geofence is not available.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorMessage = "Monitoring too many geofences with google play services.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorMessage = "Too many pending intents for geofencing service.";
                    break;
                default:
                    errorMessage = "Unknown google play services geofencing error.";

            }
            Logger.log(context, "BasicGoogleMonitoringService", "%s", errorMessage);

            return;
        }

        int transition = event.getGeofenceTransition();
        // Dwell and any other transition kinds are dropped.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
            // A set, so a fence reported twice counts once; for triggering ids [loaded_area_big,
            // n42, n42] the listener receives {n42}.
            Set<String> ids = new HashSet<>();
            for (Geofence g : triggeredGeofences) {
                // We ignore loaded area geofence transitions.
                String requestId = g.getRequestId();
                if ("loaded_area_small".equals(requestId)|| "loaded_area_big".equals(requestId)) {
                    continue;
                }

                ids.add(g.getRequestId());
            }
            // The listener is still called when only loaded-area fences fired, in which case the
            // set is empty; it must be a GeofenceMatchService.
            Option<PlotContext> context = contextRegistry.createContext(TriggerSource.TRIGGER_GEOFENCE, GeofenceMonitor.class);
            // finally releases the context even if the listener throws.
            try {
                ((GeofenceMatchService) listener).onGeofencesTriggered(ids, tracker, context);
            } finally {
                contextRegistry.release(context);
            }
        }
    }

    @Override
    public Object createFence(GeoPoint loadedAreaCenter, int radius, boolean big) {
        // These ids must stay the same as the ones filtered in handleFenceIntent.
        String id = "loaded_area_big";
        // big picks the outer fence id; at most one fence of each id stays registered, since
        // adding a fence with an existing request id replaces the old one.
        if (!big) {
            id = "loaded_area_small";
        }

        // Loaded-area fences never expire and fire only on exit.
        return new Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(loadedAreaCenter.latitude, loadedAreaCenter.longitude, radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build();
    }

    @Override
    public void addFences(List geofences, Consumer callback) {
        // A GeofencingRequest cannot be built from an empty list, so the callback gets an already
        // successful null task instead.
        if (geofences.isEmpty()) {
            callback.accept(Tasks.forResult(null));
            return;
        }

        // Initial trigger 0 asks for no event for fences the device is already inside when they
        // are added.
        GeofencingRequest request = new GeofencingRequest.Builder()
            .addGeofences(geofences)
            .setInitialTrigger(0)
            .build();

        GeofencingSession session = new GeofencingSession(context, LocationServices.getGeofencingClient(context));
        PendingIntent intent = getBroadcastIntent();
        Task<Void> task = GoogleApiAvailability.getInstance().checkApiAvailability(session.client)
                .continueWithTask(new AddGeofencesContinuation(session, request, intent));

        taskRunner.deliverResult(task, callback);
    }

    @Override
    public Option<Geofence> buildFence(CampaignNotification notification, int transition) {
        // Notifications lacking a range or a location produce no fence.
        if (notification.matchRange.isEmpty() || notification.location.isEmpty()) {
            return None.getInstance();
        }

        int radius = notification.matchRange.get();

        // A radius of zero or less is logged and skipped; a range of 150 gives a 150 m circle
        // around the notification location.
        if (radius <= 0) {
            Logger.log(context, "BasicGoogleMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", radius, notification.getUniqueId());
            return None.getInstance();
        }

        // transition is a Geofence transition bitmask passed through unchanged.
        return new Some(
            new Geofence.Builder()
                .setRequestId(notification.getUniqueId())
                .setCircularRegion(notification.location.get().latitude, notification.location.get().longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition)
                .build());
    }

    /**
     * Pairs the context used for logging with the client the continuations call; the client must
     * not be null.
     */
    public class GeofencingSession {
        public final Context context;
        public final GeofencingClient client;

        public GeofencingSession(Context context, GeofencingClient client) {
            PlotHelpers.requireNonNull(client);
            this.context = context;
            this.client = client;
        }
    }
}
