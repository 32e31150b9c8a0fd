/*
 * Decides, for each batch of matched campaign notifications, whether each one is suppressed by an
 * active cooldown, delivered now, or handed to a receiver the app registers (a notification filter
 * or a geotrigger handler). matchNotifications is the entry point: it writes sent rows for
 * geotriggers and either calls showNotification or handleGeotrigger directly, or broadcasts the
 * items to the receiver. The receiver's answer returns through handleIntent, which reloads the
 * stored notifications and finishes the same delivery path. Both delivery paths save a timestamp
 * per cooldown group, record segmentations and the last match time, and later isInCooldown calls
 * read those timestamps back. handleIntent also handles notification clicks, while
 * filterDwellingNotifications keeps the dwelling table in step with the current matches.
 */
package com.calravik.retail.android.internal.geofence;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.FilterableNotificationFactory;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerFactory;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Cache;
import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Recorder;
import com.calravik.retail.android.internal.api.Reporter;
import com.calravik.retail.android.internal.api.Sink;
import com.calravik.retail.android.internal.api.Tracker;
import com.calravik.retail.android.internal.database.CooldownStore;
import com.calravik.retail.android.internal.database.NotificationRegionStore;
import com.calravik.retail.android.internal.database.NotificationSegmentationHistoryTable;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.OpenedNotificationStore;
import com.calravik.retail.android.internal.database.SentStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.EmptyMarker;
import com.calravik.retail.android.internal.dispatch.EventManager;
import com.calravik.retail.android.internal.dispatch.MatchRunNotifier;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.dispatch.StorageMarker;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.launcher.LaunchContext;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.LogMessage;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.OptionalStrings;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TimedId;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.AppLinkLauncher;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.Marker;
import com.calravik.retail.android.internal.platform.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.support.Storage;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers for the four actions that getActions lists, and handleIntent dispatches on them;
 * collaborators are held by interface type but cast to concrete store and helper classes wherever
 * they are used.
 */
public final class CommonMatchingService implements StorageMarker, IntentHandler {
  public final Clock clock;
  /**
   * Cast to NotificationStore to load stored campaign notifications by internal id and to set or
   * clear their offered flag around receiver hand-offs.
   */
  public final Reporter notificationStore;
  /**
   * Cast to NotificationRegionStore for markUserLeft after delivery and for the
   * notification_dwelling rows used by filterDwellingNotifications.
   */
  public final Emitter dwellingStore;
  /**
   * Cast to OpenedNotificationStore so a click is recorded only the first time hasBeenOpened
   * reports false.
   */
  public final Recorder openedStore;
  /**
   * Cast to SentStore, which owns the geotrigger_sent and notification_sent tables, sets
   * date_opened, and finds a sent row by match id.
   */
  public final Cache sentStore;
  /**
   * Cast to PendingIntentFactory, which builds click intents and also holds the notification
   * manager, the random id source and the flag that records whether the default channel was
   * created.
   */
  public final Tracker pendingIntentFactory;
  public final EventManager eventManager;
  public final DeviceInfo deviceInfo;
  public final Settings notificationFactory;
  public final Storage geotriggerFactory;
  public final Lockable wakeLockProvider;
  /**
   * Cast to CooldownStore, which maps a cooldown group name to the epoch-millis time a member of
   * that group was last delivered.
   */
  public final Sink cooldownStore;
  public final Context context;
  public final Marker marker;
  public final LaunchContext landingPageHelper;
  /**
   * Cast to SettingsRepository to read the icon, accent colour, debug flag and channel name, and
   * to write the last match timestamp.
   */
  public final Formatter preferences;
  public final AppLinkLauncher applinkHandler;
  public final NotificationSegmentationHistoryTable segmentationHistoryTable;
  /**
   * Cast to MatchRunNotifier for debug reasons per notification and for completing a match run per
   * region type.
   */
  public final EmptyMarker matchRunNotifier;
  /**
   * Ties each asynchronous hand-off to a context: acquire before broadcasting, putContextId into
   * the intent, then findContext and release when the result intent comes back.
   */
  public final NotificationLookup contextRegistry;
  /**
   * Used only when a notification is first opened, to request a location under the context created
   * for that click.
   */
  public LocationRequester locationRequester;

  /**
   * Only stores each collaborator and does not check any of them for null.
   */
  public CommonMatchingService(
      Marker marker,
      Reporter notificationStore,
      Emitter dwellingStore,
      Recorder openedStore,
      Cache sentStore,
      LaunchContext landingPageHelper,
      AppLinkLauncher applinkHandler,
      Tracker pendingIntentFactory,
      Clock clock,
      Formatter preferences,
      EventManager eventManager,
      DeviceInfo deviceInfo,
      Sink cooldownStore,
      Settings notificationFactory,
      Storage geotriggerFactory,
      Lockable wakeLockProvider,
      Context context,
      NotificationSegmentationHistoryTable segmentationHistoryTable,
      EmptyMarker matchRunNotifier,
      NotificationLookup contextRegistry,
      LocationRequester locationRequester
  ) {
    this.notificationStore = notificationStore;
    this.dwellingStore = dwellingStore;
    this.openedStore = openedStore;
    this.sentStore = sentStore;
    this.marker = marker;
    this.landingPageHelper = landingPageHelper;
    this.applinkHandler = applinkHandler;
    this.clock = clock;
    this.context = context;
    this.pendingIntentFactory = pendingIntentFactory;
    this.preferences = preferences;
    this.eventManager = eventManager;
    this.deviceInfo = deviceInfo;
    this.cooldownStore = cooldownStore;
    this.notificationFactory = notificationFactory;
    this.geotriggerFactory = geotriggerFactory;
    this.wakeLockProvider = wakeLockProvider;
    this.segmentationHistoryTable = segmentationHistoryTable;
    this.matchRunNotifier = matchRunNotifier;
    this.contextRegistry = contextRegistry;
    this.locationRequester = locationRequester;
  }

  /**
   * Sends geotriggers or shows notifications if not in cooldown period yet. Notifications without
   * landing page or app link are passed to the notification filter when one is registered,
   * geotriggers are passed to the geotrigger handler when one is registered.
   */
  public void matchNotifications(
      List<CampaignNotification> notifications,
      OperationTracker operationTracker,
      Option<PlotContext> plotContext) {
    // Each lookup yields an empty Option when the app has no single receiver for that action, and
    // items then take the direct delivery path below.
    Option filterReceiver = SystemInfo.findSingleReceiver("plot.FilterNotifications", plotContext, ((SystemInfo) deviceInfo).context);
    Option geotriggerReceiver = SystemInfo.findSingleReceiver("plot.HandleGeotriggers", plotContext, ((SystemInfo) deviceInfo).context);

    ArrayList<FilterableNotification> delayedNotifications = new ArrayList<>();
    ArrayList<Geotrigger> delayedGeotriggers = new ArrayList<>();

    // Zero is kept when a setting is absent; the resolved icon and colour go into every
    // FilterableNotification the factory creates in this batch.
    int accentColor = 0;
    int smallIcon = 0;
    smallIcon = ((SettingsRepository) preferences).getInt("PLOT_SMALL_ICON").getOrElse(smallIcon);
    accentColor = ((SettingsRepository) preferences).getInt("PLOT_ACCENT_COLOR").getOrElse(accentColor);

    for (CampaignNotification notification : notifications) {
      // A suppressed item is only logged: it gets no event, no sent row and no cooldown update,
      // but it still counts toward the debug match-run completion below.
      if (isInCooldown(notification)) {
        String type = notification.geotrigger? "geotrigger": "notification";
        Logger.log(
            context,
            plotContext,
            "CommonMatchingService",
            "Not sending %s %s, because of cooldown period.",
            type,
            notification.getUniqueId());
        continue;
      }

      // Each item gets its own random request id, which is passed to the factory that builds the
      // geotrigger or filterable notification.
      String requestId = UUID.randomUUID().toString();
      if (notification.geotrigger) {
        // The geotrigger_sent row is written here, before handling, whether or not a handler
        // exists; handleGeotrigger later only fills in its date_opened.
        Geotrigger geotrigger = ((GeotriggerFactory) geotriggerFactory).create(notification, requestId);
        Logger.log(
            context,
            plotContext,
            "CommonMatchingService",
            "Geotrigger sent %s: %s - %s",
            geotrigger.getId(),
            geotrigger.getName(),
            geotrigger.getData());

        // The same instant is used for the geotrigger_sent event and the date_sent column, so the
        // two match exactly.
        Date time = new Date();
        Map<String, String> eventFields = new HashMap<>(2);
        eventFields.put("geotrigger_id", geotrigger.getId());
        eventFields.put("match_id", geotrigger.getMatchId());
        eventManager.addPayload(eventFields, geotrigger.getMatchPayload());
        eventManager.addEventWithContext("geotrigger_sent", time, eventFields, plotContext);

        long timestamp = time.getTime();

        SentStore sent = (SentStore) sentStore;
        SQLiteDatabase database = sent.dbHelper.getDatabase();
        // Any exception while building or inserting the row is swallowed, so delivery continues
        // even when no sent row gets stored.
        try {
          ContentValues values = new ContentValues();
          values.put("campaign_id", geotrigger.getCampaignId());
          // An empty region id, a NaN coordinate and a match range of -1 are all stored as SQL
          // NULL rather than as values.
          if (!geotrigger.getRegionId().isEmpty()) {
            values.put("region_id", geotrigger.getRegionId());
          } else {
            values.putNull("region_id");
          }
          values.put("match_id", geotrigger.getMatchId());
          values.put("name", geotrigger.getName());
          values.put("data", geotrigger.getData());
          if (!Double.isNaN(geotrigger.getGeofenceLatitude())) {
            values.put("geofence_latitude", Double.valueOf(geotrigger.getGeofenceLatitude()));
          } else {
            values.putNull("geofence_latitude");
          }
          if (!Double.isNaN(geotrigger.getGeofenceLongitude())) {
            values.put("geofence_longitude", Double.valueOf(geotrigger.getGeofenceLongitude()));
          } else {
            values.putNull("geofence_longitude");
          }
          if (geotrigger.getMatchRange() != -1) {
            values.put("match_range", Integer.valueOf(geotrigger.getMatchRange()));
          } else {
            values.putNull("match_range");
          }
          values.put("region_type", geotrigger.getRegionType());
          values.put("trigger", geotrigger.getTrigger());
          values.put("dwelling_minutes", Integer.valueOf(geotrigger.getDwellingMinutes()));
          values.put("trigger_properties", SentStore.toJsonString(geotrigger.getTriggerProperties()));
          values.put("date_sent", Long.valueOf(timestamp));
          values.putNull("date_opened");
          values.put("match_payload", SentStore.toJsonString(geotrigger.getMatchPayload()));
          database.insert("geotrigger_sent", null, values);
          // After each insert, SentStore is given the chance to prune the table it was just
          // written to.
          sent.trimTable(database, "geotrigger_sent");
        } catch (Exception e) {
          // Ignored
        }

        // Without a geotrigger handler the geotrigger is handled right away, otherwise it is passed on later
        if (geotriggerReceiver.isEmpty()) {
          // The cooldown groups and segmentation ids come from the campaign notification, because
          // the Geotrigger object is passed along without them.
          handleGeotrigger(geotrigger, notification.cooldownGroups, notification.segmentationIds, plotContext);
        } else {
          delayedGeotriggers.add(geotrigger);
        }
      } else {
        // Landing page and app link notifications skip the filter even when one is registered; for
        // example, a landing page item is shown at once with overrideTitle set to true.
        FilterableNotification filterableNotification = ((FilterableNotificationFactory) notificationFactory).create(notification, requestId, smallIcon, accentColor);
        if (!filterReceiver.isEmpty() && !notification.landingPageNotification && !notification.appLinkNotification) {
          delayedNotifications.add(filterableNotification);
        } else {
          // The landing page flag is passed as overrideTitle and the app link flag as
          // fallbackToUrl.
          showNotification(filterableNotification, notification.cooldownGroups, notification.segmentationIds, notification.landingPageNotification, notification.appLinkNotification, operationTracker, plotContext);
        }
      }
    }

    // Hand the delayed notifications to the notification filter
    if (!delayedNotifications.isEmpty()) {
      // The context is acquired before the broadcast and released in handleIntent when the
      // filter's result arrives with the same context id.
      contextRegistry.acquire(plotContext);

      Class receiver = (Class) filterReceiver.get();

      Intent delayNotifications = new Intent(context, receiver);
      // Every offered id is flagged as offered in storage; handleIntent later clears the flag only
      // for the items the filter selected and did not flag.
      Set<Integer> internalIds = new HashSet<>();
      for (FilterableNotification notification : delayedNotifications) {
        internalIds.add(notification.getInternalId());
      }

      ((NotificationStore) notificationStore).markOffered(internalIds, true);

      delayNotifications.putParcelableArrayListExtra(
          "notifications",
          delayedNotifications);
      // The tracker id travels with the intent as lockIndex, next to the context id added below.
      delayNotifications.putExtra("lockIndex", operationTracker.getId());
      delayNotifications.setAction(PlotHelpers.qualifyWithPackageName(context, "plot.FilterNotifications"));

      contextRegistry.putContextId(delayNotifications, plotContext);

      PlotHelpers.instantiateAndPostReceiver(
          "CommonMatchingService",
          operationTracker,
          delayNotifications,
          new Some(receiver),
          context);
    } else if (((SettingsRepository) preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false) == true) {
      // When nothing went to the filter and debug is on, the match run is completed here; a set is
      // used so each region type in the batch is completed once, including the types of suppressed
      // items and geotriggers.
      Set<RegionType> regionTypes = new HashSet<>();

      for (CampaignNotification n : notifications) {
        regionTypes.add(n.getRegionType());
      }

      for (RegionType type : regionTypes) {
        ((MatchRunNotifier) this.matchRunNotifier).completeMatchRun(type);
      }
    }

    // Mirrors the notification hand-off, with the geotrigger action, extras and a fresh receiver
    // lookup for the post.
    if (!delayedGeotriggers.isEmpty()) {
      contextRegistry.acquire(plotContext);
      Class receiver = (Class) geotriggerReceiver.get();

      Intent delayGeotriggers = new Intent(context, receiver);
      Set<Integer> internalIds = new HashSet<>();
      for (Geotrigger geotrigger : delayedGeotriggers) {
        internalIds.add(geotrigger.getInternalId());
      }

      ((NotificationStore) notificationStore).markOffered(internalIds, true);

      delayGeotriggers.putParcelableArrayListExtra(
          "geotriggers",
          delayedGeotriggers);
      delayGeotriggers.putExtra("lockIndex", operationTracker.getId());

      contextRegistry.putContextId(delayGeotriggers, plotContext);
      delayGeotriggers.setAction(PlotHelpers.qualifyWithPackageName(context, "plot.HandleGeotriggers"));

      PlotHelpers.instantiateAndPostReceiver(
          "CommonMatchingService",
          operationTracker,
          delayGeotriggers,
          SystemInfo.findSingleReceiver("plot.HandleGeotriggers", plotContext, ((SystemInfo) deviceInfo).context),
          context);
    }
  }

  /**
   * Returns true at the first cooldown group whose expiry (saved time plus cooldownSeconds) is
   * strictly after now in UTC. For example, a group saved at 12:00:00 with 3600 seconds blocks
   * until 13:00:00, and at exactly 13:00:00 after() is false. A group with no saved time never
   * blocks, and an empty group list returns false.
   */
  public final boolean isInCooldown(CampaignNotification notification) {
    for (Cooldown group : notification.cooldownGroups) {
      String groupName = group.groupName;

      final Option<Long> cooldownMaybe = ((CooldownStore) cooldownStore).findCooldown(groupName);

      if (cooldownMaybe.isEmpty()) {
        continue;
      }

      // The saved value is epoch millis, so a UTC calendar holds it without a zone shift before
      // the seconds are added.
      Calendar cooldownExpiry = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      cooldownExpiry.setTimeInMillis(cooldownMaybe.get());
      cooldownExpiry.add(Calendar.SECOND, group.cooldownSeconds);

      Calendar utcCalendar = clock.getUtcCalendar();

      if (cooldownExpiry.after(utcCalendar)) {
        // Only the first blocking group's expiry is reported, and only for notifications the debug
        // reporter deems eligible.
        MatchRunNotifier debugReporter = (MatchRunNotifier) this.matchRunNotifier;
        if (debugReporter.isEligible(notification)) {
          LogMessage message = LogMessage.IN_COOLDOWN_PERIOD;
          debugReporter.updateReason(notification.getUniqueId(),
              String.format(message.message, message.dateFormat.format(cooldownExpiry.getTime())));
        }
        return true;
      }
    }
    return false;
  }

  // Cooldowns and segmentations may be null
  public final void showNotification(
      FilterableNotification filterableNotification,
      List<Cooldown> cooldown,
      List<String> segmentations,
      boolean overrideTitle,
      boolean fallbackToUrl,
      OperationTracker operationTracker,
      Option<PlotContext> plotContext
  ) {
    // This one instant is used for the event, segmentation history, last match time, date_sent and
    // every cooldown save, so all of them agree.
    Date time = new Date();

    Map<String, String> eventFields = new HashMap<>(2);
    eventFields.put("notification_id", filterableNotification.getId());
    eventFields.put("match_id", filterableNotification.getMatchId());
    eventManager.addPayload(eventFields, filterableNotification.getMatchPayload());
    eventManager.addEventWithContext("notification_sent", time, eventFields, plotContext);

    // markUserLeft is called for every trigger except exit; an exit notification leaves the region
    // store untouched.
    if (!"exit".equals(filterableNotification.getTrigger())) {
      ((NotificationRegionStore) dwellingStore).markUserLeft(filterableNotification.getId(), getRegionType(filterableNotification));
    }

    Logger.log(
        context,
        plotContext,
        "CommonMatchingService",
        "Showing notification %s: %s with action %s",
        filterableNotification.getId(),
        filterableNotification.getMessage(),
        filterableNotification.getData());

    Option<String> channelName = ((SettingsRepository) preferences).getString("PLOT_NOTIFICATION_CHANNEL_NAME");

    PendingIntentFactory presenter = (PendingIntentFactory) this.pendingIntentFactory;
    Notification androidNotification;
    // An app-supplied notification is used unless overrideTitle is set; only its contentIntent is
    // replaced, so a click goes through createClickIntent with the original intent inside it, and
    // one without a contentIntent stays without one.
    if (filterableNotification.getNotification() != null && !overrideTitle) {
      // Use the app's own notification, only its content intent is wrapped
      androidNotification = filterableNotification.getNotification();
      PendingIntent contentIntent = androidNotification.contentIntent;
      if (contentIntent != null) {
        androidNotification.contentIntent = presenter.createClickIntent(filterableNotification, contentIntent, false, false);
      }
    } else {
      // A custom channel name is used as the channel id as it stands; this method creates only the
      // default channel.
      String channelId = channelName.getOrElse("Plot-channel");
      // The default channel is created at most once per presenter, because the enabled flag is set
      // first, and only on API 26 or later, where notification channels exist.
      if (channelName.isEmpty() && !presenter.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        presenter.enabled = true;
        Context presenterContext = presenter.context;
        NotificationManager notificationManager = presenter.notificationManager;
        NotificationChannel channel = new NotificationChannel("Plot-channel", "Location relevant notification",
            NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        // Vibration is enabled on the channel only when the VIBRATE permission is granted,
        // matching the defaults chosen below.
        if (presenterContext.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
          channel.enableVibration(true);
        }
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
      }
      // Built with no original intent, so the click intent carries only the notification and the
      // landing page and fallback flags.
      PendingIntent contentIntent = presenter.createClickIntent(filterableNotification, null, overrideTitle, fallbackToUrl);
      int smallIcon;
      // Small icon order: the notification's own icon, then the app icon, then a platform star
      // drawable when both are zero.
      if (filterableNotification.getNotificationSmallIcon() != 0) {
        smallIcon = filterableNotification.getNotificationSmallIcon();
      } else {
        smallIcon = presenter.context.getApplicationInfo().icon;
        if (smallIcon == 0) {
          smallIcon = android.R.drawable.star_on;
        }
      }
      int accentColor = filterableNotification.getNotificationAccentColor();
      // The title is always the app label; the message fills the text, the ticker and the expanded
      // big text.
      CharSequence title = presenter.context.getApplicationInfo().loadLabel(presenter.context.getPackageManager());
      // Sound, vibration and lights when vibrating is allowed, otherwise sound and lights
      int defaults = presenter.context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
          ? Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS
          : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
      String message = filterableNotification.getMessage();
      androidNotification = new NotificationCompat.Builder(presenter.context, channelId).setAutoCancel(true)
          .setContentIntent(contentIntent)
          .setContentTitle(title).setContentText(message).setDefaults(defaults)
          .setSmallIcon(smallIcon).setTicker(message).setColor(accentColor)
          .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(null)).build();
    }
    // A random id gives each post its own slot; since notify replaces an existing notification
    // with the same id, two equal draws would show only the later one.
    presenter.notificationManager.notify(presenter.random.nextInt(), androidNotification);

    // Segmentations may be null (for example, from callers that pass none), in which case no
    // history is written.
    if (segmentations != null) {
      segmentationHistoryTable.recordSegmentations(segmentations, time.getTime());
    }

    long timestamp = time.getTime();
    ((SettingsRepository) preferences).putLong("PLOT_LAST_MATCH_TIMESTAMP", timestamp);

    // The notification_sent row mirrors the geotrigger row, adds handler_type and message, and
    // starts with date_opened NULL until a click sets it.
    SentStore sent = (SentStore) sentStore;
    SQLiteDatabase database = sent.dbHelper.getDatabase();
    try {
      ContentValues values = new ContentValues();
      values.put("campaign_id", filterableNotification.getCampaignId());
      if (!filterableNotification.getRegionId().isEmpty()) {
        values.put("region_id", filterableNotification.getRegionId());
      } else {
        values.putNull("region_id");
      }
      values.put("match_id", filterableNotification.getMatchId());
      values.put("message", filterableNotification.getMessage());
      values.put("data", filterableNotification.getData());
      if (!Double.isNaN(filterableNotification.getGeofenceLatitude())) {
        values.put("geofence_latitude", Double.valueOf(filterableNotification.getGeofenceLatitude()));
      } else {
        values.putNull("geofence_latitude");
      }
      if (!Double.isNaN(filterableNotification.getGeofenceLongitude())) {
        values.put("geofence_longitude", Double.valueOf(filterableNotification.getGeofenceLongitude()));
      } else {
        values.putNull("geofence_longitude");
      }
      if (filterableNotification.getMatchRange() != -1) {
        values.put("match_range", Integer.valueOf(filterableNotification.getMatchRange()));
      } else {
        values.putNull("match_range");
      }
      values.put("handler_type", filterableNotification.getHandlerType());
      values.put("region_type", filterableNotification.getRegionType());
      values.put("trigger", filterableNotification.getTrigger());
      values.put("dwelling_minutes", Integer.valueOf(filterableNotification.getDwellingMinutes()));
      values.put("trigger_properties", SentStore.toJsonString(filterableNotification.getTriggerProperties()));
      values.put("date_sent", Long.valueOf(timestamp));
      values.putNull("date_opened");
      values.put("match_payload", SentStore.toJsonString(filterableNotification.getMatchPayload()));
      database.insert("notification_sent", null, values);
      sent.trimTable(database, "notification_sent");
    } catch (Exception e) {
      // Ignored
    }

    // Saving each group with the shown time starts its cooldown; a later isInCooldown measures
    // cooldownSeconds from this timestamp.
    if (cooldown != null) {
      for (Cooldown group : cooldown) {
        String groupName = group.groupName;
        ((CooldownStore) cooldownStore).saveCooldown(groupName, timestamp);
      }
    }

    // The row just inserted is read back by match id; if no row is found, for example because the
    // insert failed, no sent broadcast is made.
    final Option<SentNotification> sentNotification = ((SentStore) sentStore).findNotification(filterableNotification.getMatchId());

    if (!sentNotification.isEmpty()) {
      broadcastSentNotification(sentNotification.get(), false, plotContext, operationTracker);
    }
  }

  /**
   * Completes a geotrigger, either straight from matchNotifications or after the handler reports
   * it: it logs, emits geotrigger_handled, marks region state, records segmentations, and stamps
   * date_opened on the sent row.
   */
  public final void handleGeotrigger(
      Geotrigger geotrigger,
      List<Cooldown> cooldowns,
      List<String> segmentations,
      Option<PlotContext> plotContext
  ) {
    Date time = new Date();

    Logger.log(
        context,
        plotContext,
        "CommonMatchingService",
        "Geotrigger handled %s: %s - %s",
        geotrigger.getId(),
        geotrigger.getName(),
        geotrigger.getData());

    Map<String, String> eventFields = new HashMap<>(2);
    eventFields.put("geotrigger_id", geotrigger.getId());
    eventFields.put("match_id", geotrigger.getMatchId());
    eventManager.addPayload(eventFields, geotrigger.getMatchPayload());
    eventManager.addEventWithContext("geotrigger_handled", time, eventFields, plotContext);

    if (!"exit".equals(geotrigger.getTrigger())) {
      ((NotificationRegionStore) dwellingStore).markUserLeft(geotrigger.getId(), getRegionType(geotrigger));
    }

    if (segmentations != null) {
      segmentationHistoryTable.recordSegmentations(segmentations, time.getTime());
    }

    // A second Date is taken here, so the stored timestamp can differ slightly from the event time
    // above.
    long timestamp = new Date().getTime();
    ((SettingsRepository) preferences).putLong("PLOT_LAST_MATCH_TIMESTAMP", timestamp);

    ((SentStore) sentStore).updateDateOpened("geotrigger_sent", geotrigger.getMatchId(), timestamp);

    // Cooldowns start when the geotrigger is handled; with a handler registered, this happens only
    // once the handler's result comes back.
    if (cooldowns != null) {
      for (Cooldown group : cooldowns) {
        String groupName = group.groupName;
        ((CooldownStore) cooldownStore).saveCooldown(groupName, timestamp);
      }
    }
  }

  /**
   * Maps the region type string: "beacon" to BEACON and "geofence" to GEOFENCE; any other value,
   * including null (because equals is called on the literal), maps to EXTERNAL.
   */
  public final RegionType getRegionType(BaseTrigger geofence) {
    RegionType regionType;
    if ("beacon".equals(geofence.getRegionType())) {
      regionType = RegionType.BEACON;
    } else if ("geofence".equals(geofence.getRegionType())) {
      regionType = RegionType.GEOFENCE;
    } else {
      regionType = RegionType.EXTERNAL;
    }

    return regionType;
  }

  /**
   * Sends either the opened or the sent broadcast, with the matching receiver lookup chosen by the
   * same flag; operationTracker may be null, as on the click path.
   */
  public final void broadcastSentNotification(
      SentNotification notification,
      boolean isOpenedNotification,
      Option<PlotContext> plotContext, OperationTracker operationTracker
  ) {
    String intentAction = isOpenedNotification
        ? PlotHelpers.qualifyWithPackageName(context, "plot.OpenedNotification")
        : PlotHelpers.qualifyWithPackageName(context, "plot.SentNotification");
    Intent intent = new Intent(intentAction);
    // Setting the package keeps the broadcast inside this app.
    intent.setPackage(context.getPackageName());

    intent.putExtra("notification", notification);
    PlotHelpers.instantiateAndPostReceiver(
        "CommonMatchingService",
        operationTracker,
        intent,
        SystemInfo.findSingleReceiver(isOpenedNotification ? "plot.OpenedNotification" : "plot.SentNotification", plotContext, ((SystemInfo) deviceInfo).context),
        context);
  }

  /**
   * These four actions are the ones handleIntent recognises; any other action falls through
   * without effect.
   */
  @Override
  public Collection<String> getActions() {
    return Arrays.asList(
        "com.calravik.internal.showNotifications",
        "com.calravik.internal.markGeotriggersHandled",
        "com.calravik.internal.clicked",
        "com.calravik.internal.openUriReceiver");
  }

  @Override
  public void handleIntent(Intent intent, OperationTracker operationTracker) {
    String intentAction = intent.getAction();
    if ("com.calravik.internal.showNotifications".equals(intentAction)) {
      // The notifications selected by the filter in the result intent
      List<FilterableNotification> notificationsSelected = intent.getParcelableArrayListExtra("notificationsSelected");

      // All notifications that were offered to the filter
      List<FilterableNotification> notificationsAll = intent.getParcelableArrayListExtra("notificationsAll");

      // Recovers the context whose id matchNotifications put into the intent before the filter
      // broadcast.
      Option<PlotContext> plotContext = contextRegistry.findContext(intent);

      // The selected notifications by internal id
      Map<Integer, FilterableNotification> notificationIds = notificationsSelected.isEmpty()? Collections.<Integer, FilterableNotification>emptyMap(): new HashMap<Integer, FilterableNotification>(notificationsSelected.size());

      // Flagged selections are dropped, so they are neither shown nor have their offered flag
      // cleared below.
      for (FilterableNotification notification : notificationsSelected) {
        if (notification.flagged) {
          continue;
        }

        notificationIds.put(notification.getInternalId(), notification);
      }

      // The records are reloaded from storage so that cooldown groups and segmentations come from
      // the store; cooldown is checked again because time has passed, and showing one item saves
      // its groups, so a later item in the same group in this loop is skipped.
      List<CampaignNotification> notifications = ((NotificationStore) notificationStore).loadNotifications(notificationIds.keySet());
      for (CampaignNotification notification : notifications) {
        if (isInCooldown(notification)) {
          Logger.log(
              context,
              plotContext,
              "CommonMatchingService",
              "Not showing notification %s, because of cooldown period.",
              notification.getUniqueId());
          continue;
        }

        // Notifications are looked up by internalId, which must equal the internal id used as the
        // map key; a mismatch yields null and showNotification would receive no notification.
        FilterableNotification filterableNotification = notificationIds.get(notification.internalId);

        // Both flags are false because landing page and app link items never reach the filter; no
        // tracker is passed because the original one belonged to the match run.
        showNotification(
            filterableNotification,
            notification.cooldownGroups,
            notification.segmentationIds,
            false,
            false,
            null, plotContext);
      }

      // Record the notifications that the filter rejected
      MatchRunNotifier debugReporter = (MatchRunNotifier) this.matchRunNotifier;
      // With debug on, every offered notification whose stored record is missing from the reloaded
      // selected list gets the filter-rejected reason; this relies on CampaignNotification
      // equality, and selected items skipped for cooldown are not marked rejected.
      if (debugReporter.enabled) {
        ArrayList<Integer> allIds = new ArrayList<>();
        for (FilterableNotification filterableNotification : notificationsAll) {
          allIds.add(Integer.valueOf(filterableNotification.getInternalId()));
        }
        for (CampaignNotification notification : ((NotificationStore) debugReporter.notificationStore).loadNotifications(allIds)) {
          if (!notifications.contains(notification)) {
            debugReporter.updateReason(notification.getUniqueId(), LogMessage.REJECTED_NOTIFICATION_FILTER.message);
          }
        }
      }

      // Clear the offered flag of the selected notifications
      if (!notificationsSelected.isEmpty()) {
        // The offered flag is cleared only for items that are in both lists and not flagged, using
        // FilterableNotification equality; offered items that were not selected keep the flag.
        Set<Integer> internalIdsRemoved = new HashSet<>(notificationsAll.size());

        for (FilterableNotification filterableNotification : notificationsAll) {
          if (!notificationsSelected.contains(filterableNotification)) continue;

          if (filterableNotification.flagged) continue;

          internalIdsRemoved.add(filterableNotification.getInternalId());
        }

        ((NotificationStore) notificationStore).markOffered(internalIdsRemoved, false);
      }

      // Releases the context acquired in matchNotifications before the broadcast.
      contextRegistry.release(plotContext);

      // The debug match-run completion below runs only when the debug setting is true.
      if (((SettingsRepository) preferences).getBoolean("PLOT_DEBUG_ENABLED").getOrElse(false) == false) {
        return;
      }

      Set<RegionType> regionTypes = new HashSet<>();

      // Unlike getRegionType, an unrecognised region string is skipped here instead of being
      // mapped to EXTERNAL.
      for (FilterableNotification n : notificationsAll) {
        if (n.getRegionType().equals("beacon")) {
          regionTypes.add(RegionType.BEACON);
        } else if (n.getRegionType().equals("geofence")) {
          regionTypes.add(RegionType.GEOFENCE);
        } else if (n.getRegionType().equals("external")) {
          regionTypes.add(RegionType.EXTERNAL);
        }
      }

      for (RegionType type : regionTypes) {
        ((MatchRunNotifier) this.matchRunNotifier).completeMatchRun(type);
      }
    } else if ("com.calravik.internal.markGeotriggersHandled".equals(intentAction)) {
      // The geotriggers handled by the geotrigger handler in the result intent
      List<Geotrigger> geotriggersHandled = intent.getParcelableArrayListExtra("geotriggersHandled");

      // All geotriggers that were offered to the geotrigger handler
      List<Geotrigger> geotriggersAll = intent.getParcelableArrayListExtra("geotriggersAll");

      // The geotrigger result follows the notification flow, but with no cooldown re-check and no
      // flagged filter while handling; flagged only affects clearing the offered flag.
      Option<PlotContext> plotContext = contextRegistry.findContext(intent);

      // The handled geotriggers by internal id
      Map<Integer, Geotrigger> geotriggerIds = new HashMap<>(geotriggersHandled.size());

      for (Geotrigger geotrigger : geotriggersHandled)
        geotriggerIds.put(geotrigger.getInternalId(), geotrigger);

      List<CampaignNotification> notifications = ((NotificationStore) notificationStore).loadNotifications(geotriggerIds.keySet());
      for (CampaignNotification notification : notifications) {
        // Same lookup as for notifications: internalId has to match the internal id the handler
        // returned.
        Geotrigger geotrigger = geotriggerIds.get(notification.internalId);
        // Each reloaded record is handled with the Geotrigger the handler returned for the same
        // internal id.
        handleGeotrigger(geotrigger, notification.cooldownGroups, notification.segmentationIds, plotContext);
      }

      // Clear the offered flag of the handled geotriggers
      if (!geotriggersHandled.isEmpty()) {
        // Same rule as for notifications: only handled, unflagged geotriggers have the offered
        // flag cleared.
        Set<Integer> internalIdsRemoved = new HashSet<>(geotriggersAll.size());

        for (Geotrigger geotrigger : geotriggersAll) {
          if (!geotriggersHandled.contains(geotrigger)) continue;

          if (geotrigger.flagged) continue;

          internalIdsRemoved.add(geotrigger.getInternalId());
        }

        ((NotificationStore) notificationStore).markOffered(internalIdsRemoved, false);
      }

      contextRegistry.release( plotContext);
    } else if ("com.calravik.internal.clicked".equals(intentAction)) {
      // A click carries the notification, an optional original pending intent and the two launch
      // flags set when the click intent was built.
      FilterableNotification notification = intent.getParcelableExtra("notification");
      PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
      boolean isLandingPage = intent.getBooleanExtra("isLandingPage", false);
      boolean isAppLink = intent.getBooleanExtra("isAppLink", false);

      // Without a notification there is nothing to record or open, so the click is ignored.
      if (notification == null) {
        return;
      }

      Date time = new Date();

      // The view is recorded only for the first open; later clicks skip the event and database
      // work but still run the launch logic below.
      if (!((OpenedNotificationStore) openedStore).hasBeenOpened(notification.getId(), time)) {
        SQLiteDatabase database = ((OpenedNotificationStore) openedStore).databaseHelper.getDatabase();
        try {
          ContentValues values = new ContentValues();
          values.put("id", notification.getId());
          values.put("time", Long.valueOf(time.getTime()));
          database.insert("notifications_opened", null, values);
        } catch (Exception e) {
          // Ignored
        }

        Map<String, String> eventFields = new HashMap<>(2);
        eventFields.put("notification_id", notification.getId());
        eventFields.put("match_id", notification.getMatchId());
        eventManager.addPayload(eventFields, notification.getMatchPayload());

        // Each first open gets its own foreground context, acquired for the location request and
        // event and released once the opened broadcast is sent.
        Option<PlotContext> plotContext = contextRegistry.createContext(TriggerSource.TRIGGER_FOREGROUND, CommonMatchingService.class);

        contextRegistry.acquire(plotContext);
        locationRequester.requestLocation(new OptionalListener(this, plotContext), plotContext);
        eventManager.addEventWithContext("notification_viewed", time, eventFields, plotContext);

        long timestamp = time.getTime();

        ((SentStore) sentStore).updateDateOpened("notification_sent", notification.getMatchId(), timestamp);

        final Option<SentNotification> sentNotification = ((SentStore) sentStore).findNotification(notification.getMatchId());

        if (!sentNotification.isEmpty()) {
          // The opened broadcast is posted with no operation tracker.
          broadcastSentNotification(sentNotification.get(), true, plotContext, null);
        }

        contextRegistry.release(plotContext);
      }

      // Launch order: a landing page first, then an app link, then (with no original pending
      // intent) the open receivers or the default data handling, and otherwise the wrapped pending
      // intent.
      if (isLandingPage) {
        LaunchContext landingPage = this.landingPageHelper;
        // For a landing page, the notification data is the URI given to the landing page activity.
        Uri uri = Uri.parse(notification.getData());
        Intent landingIntent = new Intent(null, uri, landingPage.context, LandingPageActivity.class);
        landingPage.launcher.launch(landingIntent);
      } else if (isAppLink) {
        AppLinkLauncher appLinks = applinkHandler;
        String data = notification.getData();
        OptionalStrings appLink;
        try {
          // Each key that is absent or JSON null becomes None; a parse failure makes all four
          // None, which leads straight to launching the app itself.
          JSONObject object = new JSONObject(data);
          Option appUrl = !object.isNull("androidAppUrl") ? new Some<>(object.getString("androidAppUrl"))
              : None.getInstance();
          Option packageName = !object.isNull("androidPackageName")
              ? new Some<>(object.getString("androidPackageName")) : None.getInstance();
          Option fallbackUrl = !object.isNull("androidFallbackUrl")
              ? new Some<>(object.getString("androidFallbackUrl")) : None.getInstance();
          Option referrer = !object.isNull("androidReferrer")
              ? new Some<>(object.getString("androidReferrer")) : None.getInstance();
          appLink = new OptionalStrings(appUrl, packageName, fallbackUrl, referrer);
        } catch (JSONException e) {
          Logger.log(appLinks.context, "SystemApplinkDao", "Failed to parse Applink notification", e);
          appLink = new OptionalStrings(None.getInstance(), None.getInstance(),
              None.getInstance(), None.getInstance());
        }
        // Try the app url, first within the given package, then with any app
        if ((appLink.appUrl.isEmpty() || appLink.packageName.isEmpty()
            || !appLinks.openAppLink(appLink.appUrl.get(), appLink.packageName.get()))
            && (appLink.appUrl.isEmpty() || !appLinks.openAppLink(appLink.appUrl.get(), null))) {
          // With a package name, the store details page for that package is tried, with the
          // referrer appended when one is present.
          if (!appLink.packageName.isEmpty()) {
            String packageName = appLink.packageName.get();
            Option referrer = appLink.referrer;
            boolean started;
            try {
              Intent storeIntent = appLinks.createViewIntent("market://details?id=" + packageName
                  + (referrer.isEmpty() ? "" : "&referrer=" + (String) referrer.get()));
              // The view intent is limited to a single store package, and startIfResolvable
              // reports whether it was started.
              storeIntent.setPackage("com.android.vending");
              started = appLinks.startIfResolvable(storeIntent);
            } catch (Exception e) {
              Logger.log(appLinks.context, "SystemApplinkDao", "Failed to Open Play Store Intent", e);
              started = false;
            }
            if (started) {
              return;
            }
          }
          // When there is no package name or the store page did not start, the fallback URL is
          // tried next.
          if (!appLink.fallbackUrl.isEmpty()) {
            String fallbackUrl = appLink.fallbackUrl.get();
            boolean started;
            try {
              started = appLinks.startIfResolvable(appLinks.createViewIntent(fallbackUrl));
            } catch (Exception e) {
              Logger.log(appLinks.context, "SystemApplinkDao", "Failed to deliver FallbackUrl Intent", e);
              started = false;
            }
            if (started) {
              return;
            }
          }
          Logger.log(appLinks.context, "SystemApplinkDao", "Failed app link. Falling back to opening app");
          ActivityLauncher activityLauncher = appLinks.activityLauncher;
          Intent launchIntent = activityLauncher.context.getPackageManager()
              .getLaunchIntentForPackage(activityLauncher.context.getPackageName());
          // NEW_TASK lets startActivity launch from a context that is not an activity.
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          appLinks.context.startActivity(launchIntent);
        }
      } else if (pendingIntent == null) {
        // When the app has open-notification receivers, the notification is broadcast to them;
        // otherwise its data is opened directly.
        if (PlotHelpers.countOpenNotificationReceivers(context) > 0) {
          String openAction = PlotHelpers.qualifyWithPackageName(context, "plot.OpenNotification");
          Intent openIntent = new Intent(openAction);
          openIntent.setPackage(context.getPackageName());

          openIntent.putExtra("notification", notification);

          // Holds a wake lock for the open-notification broadcast
          WakeLockFactory wakeLocks = (WakeLockFactory) this.wakeLockProvider;
          int lockId;
          // The id is taken and incremented under the factory's lock, so concurrent clicks get
          // distinct ids and distinct wake lock tags.
          synchronized (wakeLocks) {
            lockId = wakeLocks.nextId;
            wakeLocks.nextId++;
          }
          wakeLocks.new WakeLockHolder(
              wakeLocks.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + lockId),
              "NotificationHandler",
              100,
              lockId);

          context.sendBroadcast(openIntent);
        } else {
          PlotHelpers.openNotificationData(context, notification, preferences);
        }
      } else {
        try {
          // A failed send, such as on a cancelled PendingIntent, is only logged.
          pendingIntent.send();
        } catch (Exception ex) {
          Logger.log(context, "CommonMatchingService", "Failed to send PendingIntent.", ex);
        }
      }
    } else if ("com.calravik.internal.openUriReceiver".equals(intentAction)) {
      // Opens the notification data directly, without recording an open or emitting an event.
      FilterableNotification notification = intent.getParcelableExtra("notification");
      PlotHelpers.openNotificationData(context, notification, preferences);
    }
  }

  /**
   * Keeps the dwelling table in step with the current eligible matches for one region type: it
   * adds rows for new ids, deletes rows whose ids are no longer matched, and returns the matches
   * whose ids loadDwellingIds reports for the current date. The result is always a subset of
   * eligibleMatches.
   */
  public Set<CampaignNotification> filterDwellingNotifications(Set<CampaignNotification> eligibleMatches, RegionType regionType) {
    Set<String> dwellingIds = ((NotificationRegionStore) dwellingStore).loadDwellingIds((Date) null, regionType);
    // Starts with every stored id and removes each id that is still matched, so what is left are
    // ids to delete.
    Set<String> remaining = new HashSet<>(dwellingIds);
    Set<CampaignNotification> newEntries = new HashSet<>();

    // Determine new unique notifications
    for (CampaignNotification notification : eligibleMatches) {
      if (dwellingIds.contains(notification.getUniqueId())) {
        remaining.remove(notification.getUniqueId());
      } else {
        newEntries.add(notification);
      }
    }

    // Keep one notification per id
    newEntries = PlotHelpers.uniqueByKey(newEntries);

    // Store new entries
    NotificationRegionStore regionStore = (NotificationRegionStore) dwellingStore;
    SQLiteDatabase database = regionStore.databaseHelper.getDatabase();

    // Expiry is now in UTC plus dwellingMinutes. For example, 12:00:00 plus 10 minutes stores the
    // epoch seconds of 12:10:00, because the integer division drops the milliseconds.
    for (CampaignNotification notification : newEntries) {
      Calendar calendar = regionStore.clock.getUtcCalendar();
      calendar.add(Calendar.MINUTE, notification.dwellingMinutes);
      Date expiry = calendar.getTime();
      ContentValues values = new ContentValues();
      values.put("notification_id", notification.getUniqueId());
      // Milliseconds to seconds since epoch
      values.put("expires", expiry.getTime() / 1000);
      values.put("region_type", notification.getRegionType().id);

      database.insert("notification_dwelling", null, values);
    }

    // Remove invalidated entries
    SQLiteDatabase cleanupDatabase = ((NotificationRegionStore)dwellingStore).databaseHelper.getDatabase();
    // Deletes each row whose id no longer appears among the eligible matches.
    for (String toBeRemoved : remaining) {
      cleanupDatabase.delete("notification_dwelling", "notification_id = ?", new String[]{toBeRemoved});
    }

    Set<String> validEntries = ((NotificationRegionStore)dwellingStore).loadDwellingIds(new Date(), regionType);
    final Set<CampaignNotification> validNotifications = new HashSet<>();
    // Maps each returned id to the first eligible match with that unique id, then stops searching
    // for that id.
    for (String id : validEntries) {
      for (CampaignNotification notification : eligibleMatches) {
        if (notification.getUniqueId().equals(id)) {
          validNotifications.add(notification);
          break;
        }
      }
    }

    MatchRunNotifier debugReporter = (MatchRunNotifier) this.matchRunNotifier;
    // With debug on, all dwelling rows for this region type are read; an empty cursor leaves the
    // match set empty.
    if (debugReporter.enabled) {
      NotificationRegionStore debugRegionStore = (NotificationRegionStore) debugReporter.regionStore;
      SQLiteDatabase debugDatabase = debugRegionStore.databaseHelper.getDatabase();
      HashSet<TimedId> scheduled = new HashSet<>();
      Set<TimedId> matches = scheduled;
      Cursor cursor = debugDatabase.query("notification_dwelling", new String[]{"notification_id", "expires"},
          debugRegionStore.buildRegionClause(regionType), null, null, null, null);
      try {
        if (cursor.moveToFirst()) {
          while (!cursor.isAfterLast()) {
            scheduled.add(new TimedId(cursor.getString(0), cursor.getLong(1)));
            cursor.moveToNext();
          }
        } else {
          matches = Collections.emptySet();
        }
      } finally {
        cursor.close();
      }

      for (CampaignNotification n : eligibleMatches) {
        if (!debugReporter.isEligible(n)) {
          continue;
        }

        for (TimedId match : matches) {
          // An eligible match that has a scheduled row but is not yet among the returned ids gets
          // the dwell-scheduled reason, formatted from that row's expires value.
          if (n.getUniqueId().equals(match.id) && !validEntries.contains(n.getUniqueId())) {
            LogMessage message = LogMessage.DWELL_SCHEDULED;
            debugReporter.updateReason(n.getUniqueId(),
                String.format(message.message, message.dateFormat.format(match.time)));
          }
        }
      }
    }

    return validNotifications;
  }
}
