/*
 * Watches geofences through the Awareness fence API. It builds enter or exit location fences, and
 * registers or removes them through continuations that first check Play services availability. It
 * also reacts to the broadcast that reports the combined fence state. Registering and clearing
 * each open a new fence client and hand the resulting task to taskRunner, which reports it to the
 * caller's callback. When a fence intent reports TRUE, a tracking context is created, the
 * base-class listener is told a geofence fired, and the context is then released.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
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
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class AwarenessGeofenceMonitor extends GeofenceMonitoringService {

    public final Context context;
    public GoogleTaskRunner taskRunner;
    public NotificationLookup contextRegistry;

    public AwarenessGeofenceMonitor(Context context, Formatter settings, GoogleTaskRunner taskRunner, Permissions permissions, NotificationLookup contextRegistry) {
        super(context, settings, permissions, "plot.AwarenessGeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskRunner = taskRunner;
        this.contextRegistry = contextRegistry;
    }

    /**
     * The radius is in meters, and transitionEnter picks entering over exiting. For example, true
     * with 100 gives a fence that fires when the device moves into the 100 m circle around the
     * point.
     */
    @Override
    public Object createFence(GeoPoint location, int radius, boolean transitionEnter) {
        return transitionEnter ? LocationFence.entering(location.latitude, location.longitude, radius)
                : LocationFence.exiting(location.latitude, location.longitude, radius);
    }

    @Override
    public void handleFenceIntent(Intent intent, OperationTracker tracker) {
        final FenceState state = FenceState.extract(intent);
        state.getCurrentState();
        Set<String> emptySet = Collections.emptySet();

        // Only the TRUE state starts a trigger; FALSE and UNKNOWN broadcasts are ignored. All
        // fences share the one key "PLOT", so the state cannot name which location matched, and an
        // empty id set is passed on.
        if (state.getCurrentState() == FenceState.TRUE) {
            // The context is tagged as a geofence trigger from this class and has to be released
            // after use, which the finally block does.
            Option<PlotContext> snapshot = contextRegistry.createContext(TriggerSource.TRIGGER_GEOFENCE, AwarenessGeofenceMonitor.class);
            try {
                ((GeofenceMatchService) listener).onGeofencesTriggered(emptySet, tracker, snapshot);
            } finally {
                // The release runs even if the listener throws, so every context is released.
                contextRegistry.release(snapshot);
            }
        }
    }

    /**
     * Holds a context together with the fence client used for it.
     */
    public static class FenceClientHolder {
        public final Context context;
        public final FenceClient client;

        public FenceClientHolder(Context context, FenceClient client) {
            // The client is checked up front because both fence continuations call updateFences on
            // it.
            PlotHelpers.requireNonNull(client);
            this.context = context;
            this.client = client;
        }
    }

    @Override
    public void clear(Consumer callback) {
        // This only clears fences previously registered under "PLOT"; new fences come from
        // addFences.
        FenceClientHolder holder = new FenceClientHolder(context, Awareness.getFenceClient(context));

        // clear any active fences registered by Plot.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Availability must be confirmed before the fence is removed. RemoveFenceContinuation
        // turns a failed check into a logged, successful empty result.
        Task<Void> availabilityTask =
                availability.checkApiAvailability(holder.client, new GoogleApi[0])
                        .continueWithTask(new RemoveFenceContinuation(holder));

        taskRunner.deliverResult(availabilityTask, callback);
    }

    @Override
    public void addFences(List fences, Consumer callback) {
        // An empty list skips the client and the availability check entirely, and reports an
        // already successful task at once.
        if (fences.isEmpty()) {
            callback.accept(Tasks.forResult(null));
            return;
        }

        FenceClientHolder holder = new FenceClientHolder(context, Awareness.getFenceClient(context));

        PendingIntent pendingIntent = getBroadcastIntent();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Follows the same order as clear: availability is checked first, and
        // AddFencesContinuation registers the fences only if the check passed.
        Task<Void> availabilityTask =
                availability.checkApiAvailability(holder.client, new GoogleApi[0])
                        .continueWithTask(new AddFencesContinuation(holder, fences, pendingIntent));

        taskRunner.deliverResult(availabilityTask, callback);
    }

    /**
     * Both a location and a match range are needed; if either is empty, no fence is built.
     */
    @Override
    public Option<AwarenessFence> buildFence(CampaignNotification notification, int flags) {
        if (notification.location.isEmpty() || notification.matchRange.isEmpty()) {
            return None.getInstance();
        }

        GeoPoint location = notification.location.get();
        // Bit 0 of flags selects the transition: flags 3 gives an entering fence and flags 2 an
        // exiting one, both using matchRange as the radius in meters.
        if ((flags & 1) != 0) {
            return new Some<AwarenessFence>(LocationFence.entering(location.latitude, location.longitude,
                    notification.matchRange.get()));
        } else {
            return new Some<AwarenessFence>(LocationFence.exiting(location.latitude, location.longitude,
                    notification.matchRange.get()));
        }
    }
}
