/*
 * Subscribes to iBeacon sightings through Nearby Messages, has them delivered as broadcasts to a
 * PendingIntent, and batches the results for a TriggerListener. monitorRegions first unsubscribes
 * that intent and then subscribes with a filter for the given UUIDs. The registering flag guards
 * it, and the tracker operation and log context are held until one of its callbacks finishes.
 * handleIntent feeds each broadcast to messageListener, which fills foundBeacons and lostBeacons,
 * and it schedules one delayed BeaconCallbackRunner per batch through pendingCallback.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.location.TriggerSink;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Beacon monitoring through the Google Play Nearby Messages API.
 */
public final class BeaconMonitoringService implements TriggerSink, IntentHandler {
  /**
   * Receives each batch; BeaconCallbackRunner casts it to BeaconService, so it must be one.
   */
  public TriggerListener listener;
  // The tracker of the pending listener callback (see {@link BeaconCallbackRunner})
  public OperationTracker pendingCallback = null;
  /**
   * Operation id passed to pendingCallback.end by BeaconCallbackRunner.
   */
  static final String CALLBACK_OPID = "BeaconMonitoringService_callCallback";
  // We keep track of beacons detected in between callbacks
  public Set<IBeacon> foundBeacons = new HashSet<>();
  /**
   * Sightings are added by messageListener and emptied by BeaconCallbackRunner once delivered.
   */
  public Set<IBeacon> lostBeacons = new HashSet<>();
  // Set while a registration is running
  public boolean registering = false;

  /**
   * Without fine location permission it returns at once, leaving the tracker and context
   * untouched. The tracker's registerBackgroundMonitoring operation begins only once the
   * unsubscribe task is built. It is ended either in registerCallback or in the failure branch of
   * clientCallback.
   */
  @Override
  public void monitorRegions(final Collection<UUID> regions, final OperationTracker tracker, final Option<PlotContext> logContext) {
    if (!permissions.hasFineLocation()) {
      return;
    }
    MessageFilter.Builder filterBuilder = new MessageFilter.Builder();
    for(UUID region: regions) {
      // Null major and minor leave those parts open, so every beacon of that proximity UUID
      // matches.
      filterBuilder.includeIBeaconIds(region, null, null);
    }
    final SubscribeOptions options = new SubscribeOptions.Builder()
            .setStrategy(Strategy.BLE_ONLY)
            .setFilter(filterBuilder.build())
            .build();
    // This is the same intent that stopMonitoring uses, so the unsubscribe below removes a
    // subscription made by an earlier call.
    final PendingIntent intent = getBeaconIntent();

    // Only one registration runs at a time
    if(this.registering) {
      return;
    }
    this.registering = true;

    // Runs when the subscribe task completes: it clears registering, logs the outcome, and in its
    // finally block ends the operation and releases the context.
    final Consumer<Task<Void>> registerCallback = new Consumer<Task<Void>>() {
      @Override
      public void accept(Task<Void> result) {
        BeaconMonitoringService.this.registering = false;
        try {
          if (result.isSuccessful()) {
            Logger.log(context, logContext, "BeaconMonitoringService",
                    "Monitoring for " + PlotHelpers.collectionToString(regions) + " started");
          } else {
            Logger.log(context, logContext, "BeaconMonitoringService", "Failed to register beacons: %s",
                    PlotHelpers.nullSafeToString(result.getException()));
          }
        } finally {
          tracker.end("BeaconMonitoringService_registerBackgroundMonitoring");
          // Releases the context retained before the unsubscribe, once it has been logged with.
          contextRegistry.release(logContext);
        }
      }
    };
    // Runs when the unsubscribe completes; only on success does it go on to subscribe, otherwise
    // it clears registering and finishes the operation itself.
    Consumer<Task<Void>> clientCallback = new Consumer<Task<Void>>() {
      @Override
      public void accept(Task<Void> task) {
        if (task.isSuccessful()) {
          // A fresh client is built for the subscribe, separate from the one used to unsubscribe.
          NearbyClient client = new NearbyClient();

          // After the old subscription is removed, subscribe with the new filter
          Task<Void> registered = GoogleApiAvailability.getInstance()
                  .checkApiAvailability(client.client)
                  .continueWithTask(new SubscribeContinuation(client, intent, options));

          taskRunner.deliverResult(registered, registerCallback);
        } else {
          try {
            BeaconMonitoringService.this.registering = false;
            Logger.log(context, logContext, "BeaconMonitoringService", "Failed to deregister beacons: %s",
                    PlotHelpers.nullSafeToString(task.getException()));
          } finally {
            tracker.end("BeaconMonitoringService_registerBackgroundMonitoring");
            // Without a subscribe, the context retained before the unsubscribe is released here.
            contextRegistry.release(logContext);
          }
        }
      }
    }; //End clientCallback

    NearbyClient client = new NearbyClient();

    Task<Void> unregisterTask = GoogleApiAvailability.getInstance()
            .checkApiAvailability(client.client)
            .continueWithTask(new UnsubscribeContinuation(client, intent));

    // Begun before the task is handed to deliverResult, so the callbacks' end follows this begin.
    tracker.begin("BeaconMonitoringService_registerBackgroundMonitoring");
    // Kept alive until the register callback has logged with it, or the unsubscribe failed.
    contextRegistry.acquire(logContext);
    taskRunner.deliverResult(unregisterTask, clientCallback);
  }

  private static final String ACTION_TRIGGER =
          "com.calravik.internal.BeaconIntentHandler.beaconTrigger";

  public final GoogleTaskRunner taskRunner;
  public final AppConfig databaseThread;
  public final Permissions permissions;
  /**
   * Delay handed to enqueueDelayed between the first trigger of a batch and the listener call.
   */
  public final int callbackDelay;
  public Context context;
  public final NotificationLookup contextRegistry;

  public BeaconMonitoringService(
      Context context,
      GoogleTaskRunner taskRunner,
      AppConfig databaseThread,
      Permissions permissions,
      int callbackDelay,
      NotificationLookup contextRegistry) {
    this.context = context;
    this.taskRunner = taskRunner;
    this.databaseThread = databaseThread;
    this.permissions = permissions;
    this.callbackDelay = callbackDelay;
    this.contextRegistry = contextRegistry;
  }

  /**
   * Given to MessageIntentCallback in handleIntent; it only records sightings, and the listener is
   * called later by BeaconCallbackRunner.
   */
  public final MessageListener messageListener = new MessageListener() {

    // Masking with 0xFFFF reads the signed major and minor as unsigned values, so a major stored
    // as -1 becomes 65535 rather than a negative number.
    public final IBeacon toBeacon(Message message) {
      IBeaconId id = IBeaconId.from(message);

      return new IBeacon(
              id.getProximityUuid(),
              id.getMajor() & 0xFFFF,
              id.getMinor() & 0xFFFF);
    }

    @Override
    public void onFound(Message message) {
      foundBeacons.add(toBeacon(message));
    }

    @Override
    public void onLost(Message message) {
      lostBeacons.add(toBeacon(message));
    }
  };

  @Override
  public void setListener(TriggerListener listener) {
    this.listener = listener;
  }

  /**
   * Removes the Nearby subscription tied to getBeaconIntent; the registering flag and the batched
   * beacons are left as they are.
   */
  @Override
  public void stopMonitoring(final OperationTracker tracker) {
    if (!permissions.hasFineLocation()) {
      return;
    }

    PendingIntent intent = getBeaconIntent();

    NearbyClient client = new NearbyClient();

    Task<Void> unregisterTask =
            GoogleApiAvailability.getInstance()
                  .checkApiAvailability(client.client)
                  .continueWithTask(new UnsubscribeContinuation(client, intent));

    // Ended in the result callback whether or not the unsubscribe succeeded; only failures are
    // logged.
    tracker.begin("BeaconMonitoringService_unregisterBackgroundMonitoring");
    taskRunner.deliverResult(unregisterTask, new Consumer<Task<Void>>() {
      @Override
      public void accept(Task<Void> result) {
        tracker.end("BeaconMonitoringService_unregisterBackgroundMonitoring");
        if (!result.isSuccessful()) {
          Logger.log(context, "BeaconMonitoringService",
                  "Failed to unregister for background monitoring: %s",
                  PlotHelpers.nullSafeToString(result.getException()));
        }
      }
    });
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singletonList(ACTION_TRIGGER);
  }

  /**
   * The intent's messages are handed to messageListener through a Nearby client task; the listener
   * call itself comes later.
   */
  @Override
  public void handleIntent(Intent intent, OperationTracker tracker) {
    if (ACTION_TRIGGER.equals(intent.getAction())) {
      NearbyClient client = new NearbyClient();

      taskRunner.runApiTask(
              client.client,
              new MessagesClientToTask(client),
              new MessageIntentCallback(client, intent, this.messageListener));

      // Only the first trigger of a batch keeps its tracker and queues the runner. Later triggers
      // that arrive before the runner clears pendingCallback just add beacons to the current
      // batch.
      if (this.pendingCallback == null) {
        this.pendingCallback = tracker;
        this.pendingCallback.begin("BeaconMonitoringService_trigger");

        // We introduce a small delay between finds and calling back the listener
        // so that further detected beacons are batched in a single call
        ((DatabaseThreadRunner) databaseThread).enqueueDelayed(new BeaconCallbackRunner(this),
                this.callbackDelay);
      }
    }
  }

  /**
   * Holds a Nearby Messages client restricted to BLE.
   */
  public class NearbyClient {
    public final BeaconMonitoringService service = BeaconMonitoringService.this;
    public MessagesClient client;

    /**
     * Each instance builds its own MessagesClient from the current context with these options.
     */
    public NearbyClient() {
      MessagesOptions options =
              new MessagesOptions.Builder().setPermissions(2).build();
      this.client = Nearby.getMessagesClient(context, options);
    }
  }

  /**
   * Returns the broadcast intent that receives the beacon updates.
   */
  public final PendingIntent getBeaconIntent() {
    Intent intent = new Intent(
            ACTION_TRIGGER,
            null,
            context,
            PlotBroadcastHandler.class
    );

    // Request code 0 and the fixed action make every call resolve to the same PendingIntent, which
    // FLAG_UPDATE_CURRENT reuses; from Android 12 on, a mutability flag must be given explicitly.
    return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
    );
  }
}
