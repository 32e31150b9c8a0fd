/*
 * Chooses which campaign notifications to monitor as geofences around a new location and replaces
 * the registered set, leaving the platform calls to subclasses. onLocationFound ranks priority
 * notifications ahead of the rest, caps their number from settings, and sizes two fences around
 * the current position from the farthest chosen notification. It then calls clear with a
 * GeofenceRemovalCallback that adds the new fences and hands off to GeofenceMonitorCallback. Fence
 * events arrive as broadcasts for the given action and go to handleFenceIntent.
 */
package com.calravik.retail.android.internal.background;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.location.LocationTracker;
import com.calravik.retail.android.internal.location.Subscriber;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Permissions;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Common geofence monitoring; subclasses build and register the platform geofences.
 */
public abstract class GeofenceMonitoringService<RegionType> implements LocationTracker, IntentHandler
{
  /**
   * Begun in onLocationFound and ended by whichever of the two callbacks finishes the chain.
   */
  static final String MONITOR_OPID = "AbstractGeofenceMonitoringService_monitorGeofences";
  private static final String REMOVE_OPID = "AbstractGeofenceMonitoringService_clear";

  /**
   * Cached broadcast intent, shared by getBroadcastIntent and clearMonitoring.
   */
  public PendingIntent pendingIntent;
  public final Context context;

  public final Formatter settings;
  public final Permissions permissions;
  public final String action;
  public Subscriber listener;

  public GeofenceMonitoringService(
      Context context,
      Formatter settings,
      Permissions permissions,
      String action) {
    this.context = context;
    this.settings = settings;
    this.permissions = permissions;

    this.action = action;
  }

  @Override
  public final void setListener(Subscriber subscriber) {
    this.listener = subscriber;
  }

  /**
   * Returns the broadcast intent for geofence events, creating it on first use.
   */
  public PendingIntent getBroadcastIntent() {
    // The pending intent is created once and reused until clearMonitoring cancels it and sets it to
    // null.
    if (this.pendingIntent == null) {
      Intent intent = new Intent(
              this.action,
              null,
              this.context,
              PlotBroadcastHandler.class
      );

      this.pendingIntent = PendingIntent.getBroadcast(
              this.context,
              0,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
      );
    }

    return this.pendingIntent;
  }

  /**
   * Returns none when no platform fence can be made for the notification; such notifications are
   * skipped.
   */
  public abstract Option<RegionType> buildFence(
          CampaignNotification notification, int transitionTypes);


  public abstract RegionType createFence(GeoPoint location,
          int radius, boolean outer);

  public abstract void clear(Consumer<Task<Void>> callback);

  public abstract void addFences(List<RegionType> regions, Consumer<Task<Void>> callback);

  public abstract void handleFenceIntent(Intent intent, OperationTracker tracker);



  /**
   * Does nothing unless the location and both fence lists are present; an empty list still counts
   * as present.
   */
  @Override
  public void onLocationFound(Option<LocationWithAccuracy> locationWithAccuracy,
                         Option<List<CampaignNotification>> priorityFences,
                         Option<List<CampaignNotification>> otherFences,
                         OperationTracker tracker) {

    if (locationWithAccuracy.isEmpty()) {
      return;
    }

    if (priorityFences.isEmpty()) {
      return;
    }

    if (otherFences.isEmpty()) {
      return;
    }

    List<CampaignNotification> notifications = new ArrayList<>(priorityFences.get());

    // Priority ids map to 3 and the others to 2, and these are passed to buildFence as transition
    // types; since the second loop runs last, an id in both lists ends up with 2.
    HashMap<Object, Integer> types = new HashMap<>();
    for(CampaignNotification fence: priorityFences.get()) {
      types.put(fence.getUniqueId(), 3);
    }
    for(CampaignNotification fence: otherFences.get()) {
      types.put(fence.getUniqueId(), 2);
    }

    notifications.addAll(otherFences.get());

    Option<Integer> maxGeofences = ((SettingsRepository) settings).getInt("PLOT_MAX_GEOFENCES_MONITORED");
    // Two slots are kept for the location fences, and at least two remain for notifications: the
    // default of 100 gives 98, and a setting of 3 gives 2.
    int max = Math.max(maxGeofences.getOrElse(100) - 2, 2);

    // Note: we also register 2 geofences for non-locations events at the current location
    List<CampaignNotification> fencesToMonitor = notifications.subList(0, Math.min(notifications.size(), max));

    GeoPoint currentLocation = locationWithAccuracy.get();

    // Checked only after the selection, so without permission nothing is registered and the
    // tracker is never begun.
    if (!permissions.hasFineLocation()) {
      Logger.log(context, None.getInstance(), "AbstractGeofenceMonitoringService",
              "No permission granted for using location services." +
                      " Not monitoring geofences.");
      return;
    }

    List<RegionType> regionsToMonitor = new ArrayList<>();

    // The inner fence reaches the farthest monitored notification, if there is any
    int nearestNMonitoredPlaceDistanceMeters = 100000;

    if (!fencesToMonitor.isEmpty()) {
      double maxDistance = 0;
      for (CampaignNotification notification : fencesToMonitor) {
        double distance = PlotHelpers.distanceToNearestLocation(currentLocation, notification.location);
        if (distance > maxDistance) {
          maxDistance = distance;
        }
      }
      // Truncated to whole meters; for example, 812.7 becomes 812.
      nearestNMonitoredPlaceDistanceMeters = (int) maxDistance;
    }

    // With notifications at 120 and 800 meters, the inner radius is 800 and the outer 2400; with
    // only one at 120 meters, they are 250 and 2000.
    int innerFenceDistanceMeters = Math.max(250, nearestNMonitoredPlaceDistanceMeters);
    ((SettingsRepository) settings).putInt(
            "PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", innerFenceDistanceMeters);
    int outerFenceDistanceMeters = Math.max(3 * innerFenceDistanceMeters, 2000);

    // Two fences around the current location: an inner one and a larger outer one with dwell
    regionsToMonitor.add(createFence(currentLocation, innerFenceDistanceMeters, false));
    regionsToMonitor.add(createFence(currentLocation, outerFenceDistanceMeters, true));

    for (CampaignNotification notification : fencesToMonitor) {
      // Falls back to 3 when an id is missing from the map.
      int flags = types.containsKey(notification.getUniqueId()) ?
              types.get(notification.getUniqueId()) :
              3;

      Option<RegionType> geofence = buildFence(notification, flags);
      if (geofence.isDefined()) {
        regionsToMonitor.add(geofence.get());
      }
    }
    // Ended by GeofenceRemovalCallback if the clear fails, or by GeofenceMonitorCallback after
    // addFences.
    tracker.begin(MONITOR_OPID);
    GeofenceMonitorCallback addCallback = new GeofenceMonitorCallback(this, tracker, regionsToMonitor);
    GeofenceRemovalCallback removeCallback = new GeofenceRemovalCallback(this, regionsToMonitor, addCallback, tracker);
    clear(removeCallback);
  }

  /**
   * The clear result only ends the tracker and logs failures. The pending intent is canceled
   * without waiting for that result, and the next getBroadcastIntent creates a new one.
   */
  @Override
  public void clearMonitoring(final OperationTracker tracker) {
    tracker.begin(REMOVE_OPID);

    clear(new Consumer<Task<Void>>() {
      @Override
      public void accept(Task<Void> result) {
        tracker.end(REMOVE_OPID);

        if (!result.isSuccessful()) {
          Logger.log(context, "AbstractGeofenceMonitoringService",
                  "Failed to clear geofences: %s", result.getException());
        }
      }
    });

    if (this.pendingIntent != null) {
      this.pendingIntent.cancel();
      this.pendingIntent = null;
    }
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singleton(this.action);
  }

  @Override
  public void handleIntent(Intent intent, OperationTracker tracker) {
    if ( this.action.equals(intent.getAction()) ) {
      handleFenceIntent(intent, tracker);
    }
  }

}
