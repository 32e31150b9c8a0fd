/*
 * Watches for iBeacons through the HMS Nearby message engine, which reports them by broadcasting a
 * PendingIntent back to this handler. monitorRegions removes any earlier registration and then
 * registers a picker for the given UUIDs, and the registering flag keeps only one such chain in
 * flight at a time. messageHandler parses each trigger intent into the foundBeacons and
 * lostBeacons sets. The first trigger of a batch stores its tracker in pendingCallback and
 * enqueues a delayed BeaconFlushTask, which later hands the sets to beaconListener and clears
 * them.
 */
package com.calravik.retail.android.internal.hms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.Nearby;
import com.huawei.hms.nearby.message.BeaconId;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.Policy;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.background.TriggerListener;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class HmsBeaconMonitor implements TriggerSink, IntentHandler {
    public TriggerListener beaconListener;

    public Context context;
    public final HmsTaskRunner taskRunner;
    public final AppConfig databaseThread;
    public final Permissions permissions;
    /**
     * Delay passed to enqueueDelayed for each flush; triggers that arrive before the flush runs
     * join the same batch.
     */
    public final int beaconCallbackDelay;
    public final NotificationLookup contextRegistry;
    /**
     * Tracker of the batch that is waiting to flush; null means no flush is scheduled.
     */
    public OperationTracker pendingCallback = null;
    public Set<IBeacon> foundBeacons = new HashSet<IBeacon>();
    public Set<IBeacon> lostBeacons = new HashSet<IBeacon>();

    public EngineHolder engineHolder;

    /**
     * Called from engine.handleIntent in handleIntent below. Each found or lost message becomes an
     * IBeacon in the matching set until the flush clears it.
     */
    public final MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void onFound(final Message message) {
            foundBeacons.add(toBeacon(message));
        }

        @Override
        public void onLost(final Message message) {
            lostBeacons.add(toBeacon(message));
        }

        private IBeacon toBeacon(Message message) {
            BeaconId beaconId = BeaconId.parse(message);
            // Masking keeps major and minor in the range 0..65535, so a value of -1 becomes 65535.
            return new IBeacon(
                    beaconId.getIBeaconUuid(),
                    beaconId.getMajor() & 0xFFFF,
                    beaconId.getMinor() & 0xFFFF);
        }
    };

    /**
     * True from the start of an unget/register chain until its last callback. monitorRegions calls
     * made in the meantime return at once, and their UUIDs are not registered.
     */
    public boolean registering = false;

    public HmsBeaconMonitor(Context context, HmsTaskRunner taskRunner, AppConfig databaseThread, Permissions permissions, int beaconCallbackDelay, NotificationLookup contextRegistry) {
        this.context = context;
        this.taskRunner = taskRunner;
        this.databaseThread = databaseThread;
        this.permissions = permissions;
        this.beaconCallbackDelay = beaconCallbackDelay;
        this.contextRegistry = contextRegistry;
    }

    /**
     * Creates the engine wrapper lazily on first use. Every caller casts the result to
     * NearbyEngine to reach its MessageEngine.
     */
    public final EngineHolder getEngineHolder() {
        if (this.engineHolder == null) {
            this.engineHolder = this.new NearbyEngine();
        }

        return engineHolder;
    }

    @Override
    public void monitorRegions(final Collection<UUID> uuids, final OperationTracker tracker, final Option<PlotContext> plotContext) {
        // Without fine location permission nothing is registered, and the tracker is never begun
        // or ended.
        if (!this.permissions.hasFineLocation()) {
            return;
        }

        MessagePicker.Builder builder = new MessagePicker.Builder();
        for (UUID u : uuids) {
            builder.includeIBeaconIds(u, null, null);
        }
        MessagePicker picker = builder.build();

        final GetOption option = new GetOption.Builder()
                .setPolicy(Policy.DEFAULT)
                .setPicker(picker).build();

        final PendingIntent intent = createTriggerIntent();

        // This check runs after the option and intent are built but before any state changes, so
        // an overlapping call leaves the tracker and contextRegistry untouched.
        if (this.registering) {
            return;
        }

        this.registering = true;

        final Consumer<Task<Void>> registerCallback = new Consumer<Task<Void>>() {
            @Override
            public void accept(final Task<Void> value) {
                // Cleared first, so a later monitorRegions can go ahead whatever the register
                // result is.
                HmsBeaconMonitor.this.registering = false;
                try {
                    if (value.isSuccessful()) {
                        Logger.log(context, plotContext, "HmsBeaconMonitoring", "Monitoring for beacons: " + PlotHelpers.collectionToString(uuids) + " started");
                    } else {
                        Logger.log(context, plotContext, "HmsBeaconMonitoring", "Failed to register beacons: %s", PlotHelpers.nullSafeToString(value.getException()));
                    }
                } finally {
                    tracker.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                    // Pairs with acquire(plotContext) below, once the register result is logged.
                    contextRegistry.release(plotContext);
                }
            }
        };

        // Removes the previous registration first, then registers with the new picker
        final Consumer<Task<Void>> ungetCallback = new Consumer<Task<Void>>() {
            @Override
            public void accept(final Task<Void> value) {
                // Registration only follows a successful unget. createTriggerIntent yields the
                // same PendingIntent as the one just removed, because the action, component and
                // request code all match.
                if (value.isSuccessful()) {
                    NearbyEngine nearbyEngine = (NearbyEngine) getEngineHolder();
                    Task<Void> registerTask = nearbyEngine.engine.get(createTriggerIntent(), option);
                    taskRunner.runWhenComplete(registerTask, registerCallback);
                } else {
                    try {
                        // A failed unget ends the chain here with nothing registered, so the flag
                        // must be cleared on this path too.
                        HmsBeaconMonitor.this.registering = false;
                        Logger.log(context, plotContext, "HmsBeaconMonitoring", "Failed to deregister beacons: %s", PlotHelpers.nullSafeToString(value.getException()));
                    } finally {
                        tracker.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                        // Without a register, this pairs with acquire(plotContext) below.
                        contextRegistry.release(plotContext);
                    }
                }
            }
        };

        Task<Void> ungetTask = ((NearbyEngine) getEngineHolder()).engine.unget(intent);

        // Begin and acquire come before the callback is attached, so the matching end and release
        // cannot run first.
        tracker.begin("HmsBeaconMonitoring_registerBackgroundMonitoring");
        contextRegistry.acquire(plotContext);
        taskRunner.runWhenComplete(ungetTask, ungetCallback);
    }

    @Override
    public void setListener(final TriggerListener listener) {
        this.beaconListener = listener;
    }

    @Override
    public void stopMonitoring(final OperationTracker tracker) {
        if (!this.permissions.hasFineLocation()) {
            return;
        }

        final PendingIntent intent = createTriggerIntent();

        // Unlike monitorRegions, this neither checks nor sets registering, so it can run alongside
        // a registration chain.
        Task<Void> ungetTask = ((NearbyEngine) getEngineHolder()).engine.unget(intent);
        tracker.begin("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
        taskRunner.runWhenComplete(ungetTask, new Consumer<Task<Void>>() {
            @Override
            public void accept(final Task<Void> value) {
                // The tracker ends on both outcomes; a failure is only logged.
                tracker.end("HmsBeaconMonitoring_unregisterBackgroundMonitoring");

                if (!value.isSuccessful()) {
                    Logger.log(context, "HmsBeaconMonitoring", "Failed to unregister for background monitoring: %s", PlotHelpers.nullSafeToString(value.getException()));
                }
            }
        });
    }

    @Override
    public Collection<String> getActions() {
        // Must match the action built in createTriggerIntent, or the trigger broadcasts will not
        // reach handleIntent.
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    @Override
    public void handleIntent(final Intent intent, OperationTracker tracker) {
        // Intents with any other action are ignored, and the sets and the tracker are left
        // untouched.
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            ((NearbyEngine) this.getEngineHolder()).engine.handleIntent(intent, messageHandler);

            // Only the first trigger of a batch schedules a flush. Later triggers add to the sets
            // until the delayed task runs and clears pendingCallback.
            if (this.pendingCallback == null) {
                // This tracker stays open until BeaconFlushTask ends it. Trackers of later
                // triggers in the same batch are never begun here.
                this.pendingCallback = tracker;
                tracker.begin("HmsBeaconMonitoring_trigger");
                ((DatabaseThreadRunner) databaseThread).enqueueDelayed(new BeaconFlushTask(this), beaconCallbackDelay);
            }
        }
    }

    /**
     * The fixed action, the PlotBroadcastHandler target and request code 0 make every call return
     * the same PendingIntent, updated in place by FLAG_UPDATE_CURRENT. That is what lets unget
     * remove the one that get registered.
     */
    public final PendingIntent createTriggerIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, context, PlotBroadcastHandler.class);
        // From Android 12 on, a mutability flag is required. The intent is mutable so the engine
        // can add its data to the broadcast that engine.handleIntent later parses.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Holds a MessageEngine built once, with a default MessageOption, from the outer monitor's
     * context, so that context must be set before the first getEngineHolder call.
     */
    public class NearbyEngine implements EngineHolder {
        public MessageEngine engine;

        public NearbyEngine() {
            MessageOption option = new MessageOption.Builder().build();
            this.engine = Nearby.getMessageEngine(HmsBeaconMonitor.this.context, option);
        }
    }

    /**
     * Declares no methods; it only types engineHolder, and callers cast it to NearbyEngine.
     */
    public interface EngineHolder {
    }
}
