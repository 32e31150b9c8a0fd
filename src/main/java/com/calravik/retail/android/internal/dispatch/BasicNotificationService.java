/*
 * Sends stored events to a backend in batches and applies the notification data returned for them.
 * sendEvents builds a NotificationUpdater that owns the pending event set and the caller's
 * callback, may start a foreground sticky notification, and sends a first batch that favours
 * "notification_sent" events; when a location is given, battery, charging and network state go
 * with it. The updater receives the hook calls: on data it queues database work that deletes the
 * sent events, stores sync data and settings when the response's public key matches the stored
 * one, then sends the next batch. On one failure hook it widens the minimum update interval and
 * records an error event; once the set is empty, or on either failure, it hides the sticky
 * notification and completes the callback. requestSync separately lets one sync hold a timed
 * window, guarded by a shared lock.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.StickyNotificationValue;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Hooks;
import com.calravik.retail.android.internal.api.Provider;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.bootstrap.BootstrapState;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.database.GeohashReader;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.database.SyncDataWriter;
import com.calravik.retail.android.internal.diagnostics.Checker;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.sync.GeohashGroup;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.DeviceState;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.PlatformContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds collaborators and interval settings fixed at construction; lastSyncTime is the only field
 * of the service that changes afterwards.
 */
public final class BasicNotificationService implements NotificationCallbacks {
    public final EventManager eventManager;
    public final Hooks eventSender;
    public final Clock clock;
    public final Formatter preferences;
    public final Checker idGenerator;
    public final EmptyMarker matchRunNotifier;
    public final Trigger emulatorTestingController;
    public final AppConfig databaseThread;
    public final SyncDataWriter syncDataWriter;
    public final GeohashReader geohashReader;
    public final Context context;
    public final DeviceState batteryMonitor;
    public final Provider networkObserver;
    public final PerformanceTracer performanceTracer;
    public final boolean supportsBeacons;
    /**
     * minUpdateInterval and maxUpdateInterval bound the backoff written by onEventsFailed;
     * maxUpdateInterval is also the floor returned by getSuspendInterval.
     */
    public final int minUpdateInterval;
    public final int maxUpdateInterval;
    public final long syncIntervalMs;
    /**
     * Guards the check-and-claim of lastSyncTime in requestSync and its reset in the throttler's
     * callback.
     */
    public final Object lock = new Object();
    public final int forceUpdateInterval;
    /**
     * -1 means no sync holds the window; otherwise it is the elapsedRealtime at which the running
     * sync was claimed.
     */
    public volatile long lastSyncTime = -1;
    public final float distanceThreshold;
    /**
     * Caps the size of every batch built by collectEvents and takeEvents.
     */
    public final int eventBatchSize;

    public BasicNotificationService(
            final AppConfig databaseThread,
            final EventManager eventManager,
            final Hooks eventSender,
            final Clock clock,
            final Formatter preferences,
            final SyncDataWriter syncDataWriter,
            final GeohashReader geohashReader,
            final Trigger emulatorTestingController,
            final Checker idGenerator,
            final boolean supportsBeacons,
            final int minUpdateInterval,
            final int maxUpdateInterval,
            final int forceUpdateInterval,
            final float distanceThreshold,
            final int eventBatchSize,
            final int syncIntervalSecs,
            final Context context,
            final DeviceState batteryMonitor,
            final Provider networkObserver,
            final PerformanceTracer performanceTracer,
            final EmptyMarker matchRunNotifier
    ) {
        this.batteryMonitor = batteryMonitor;
        this.networkObserver = networkObserver;
        this.performanceTracer = performanceTracer;
        // matchRunNotifier, batteryMonitor, networkObserver and performanceTracer are not
        // null-checked, and are used later without a check.
        PlotHelpers.requireNonNull(databaseThread);
        PlotHelpers.requireNonNull(eventManager);
        PlotHelpers.requireNonNull(eventSender);
        PlotHelpers.requireNonNull(clock);
        PlotHelpers.requireNonNull(preferences);
        PlotHelpers.requireNonNull(syncDataWriter);
        PlotHelpers.requireNonNull(geohashReader);
        PlotHelpers.requireNonNull(emulatorTestingController);
        PlotHelpers.requireNonNull(context);
        PlotHelpers.requireNonNull(idGenerator);
        this.databaseThread = databaseThread;
        this.eventManager = eventManager;
        this.eventSender = eventSender;
        this.clock = clock;
        this.preferences = preferences;
        this.idGenerator = idGenerator;
        this.matchRunNotifier = matchRunNotifier;
        this.emulatorTestingController = emulatorTestingController;
        this.supportsBeacons = supportsBeacons;
        this.minUpdateInterval = minUpdateInterval;
        this.maxUpdateInterval = maxUpdateInterval;
        this.forceUpdateInterval = forceUpdateInterval;
        this.distanceThreshold = distanceThreshold;
        this.eventBatchSize = eventBatchSize;
        // Multiplying by a long keeps large second counts from overflowing int; 300 seconds
        // becomes 300000 ms.
        this.syncIntervalMs = syncIntervalSecs * 1000L;
        this.context = context;
        this.syncDataWriter = syncDataWriter;
        this.geohashReader = geohashReader;
    }

    /**
     * Stores the message's sync data first, then reports whether any geohash group carries at
     * least one notification; a message with zero groups returns false.
     */
    public boolean handlePush(
            final PushMessage message,
            final Option<PlotContext> plotContext
    ) {
        syncDataWriter.storeSyncData(message);

        int count = message.geohashGroupCount();
        // A single GeohashGroup instance is passed for every index, and each call's result is
        // checked before the next call.
        GeohashGroup group = new GeohashGroup();
        for (int i = 0; i < count; i++) {
            if (message.getGeohashGroup(group, i).notificationCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static entry point that takes the service explicitly; the updater built here owns the events
     * and callback for the rest of the run, across every later batch and response.
     */
    public static void sendEvents(
            final BasicNotificationService service,
            final Set<Event> events,
            final GeoPoint location,
            final Float accuracy,
            final Option beaconNotificationVersion,
            final TriggerSource triggerType,
            final Callback callback,
            final Option<PlotContext> plotContext
    ) {
        NotificationUpdater updater = service.new NotificationUpdater(events, callback, triggerType);

        // Settings are read once here for the first batch; sendRemaining reads them again for each
        // later batch.
        SettingsRepository preferences = (SettingsRepository) service.preferences;
        Option<String> publicKey = preferences.getString("PLOT_PUBLIC_KEY");
        Option<String> advertiserId = preferences.getString("PLOT_ADVERTISER_ID");
        Option<Boolean> advertiserOptOut = preferences.getBoolean("PLOT_ADVERTISER_OPT_OUT");
        Map<String, String> properties = preferences.getProperties();
        Option<String> showStickyNotification = preferences.getString("PLOT_SHOW_STICKY_NOTIFICATION");
        Option<String> stickyNotificationText = preferences.getString("PLOT_STICKY_NOTIFICATION_TEXT");

        // The sticky notification is set up when the setting is absent or matches the
        // WAITING_FOR_NETWORK value ignoring case; any other value leaves pendingNotification
        // null, so hideNotification does nothing.
        if (showStickyNotification.isEmpty() || showStickyNotification.get()
                .equalsIgnoreCase(StickyNotificationValue.WAITING_FOR_NETWORK.getValue())) {
            String text = stickyNotificationText.getOrElse("");
            EmulatorTestingController presenter = (EmulatorTestingController) service.emulatorTestingController;
            Trigger.Callback notification;
            // When the foreground service cannot start, or diagnostics report active, a
            // NoOpCallback stands in so later onStop calls still have a target.
            if (!presenter.canStartForeground()) {
                notification = new NoOpCallback(presenter);
            } else if (((BootstrapState) presenter.diagnostics).isActive()) {
                notification = new NoOpCallback(presenter);
            } else {
                // shows the sticky notification through the bound background service
                Intent intent = new Intent(null, null, presenter.context, BackgroundProcessingService.class);
                // The service is started in the foreground before binding; the handle joins
                // presenter.listeners and becomes the pending notification, and the connection is
                // built with the handle, the sticky text and the optional PLOT_SMALL_ICON setting.
                presenter.startForegroundCompat(intent);
                EmulatorTestingController.ForegroundConnection handle = presenter.new ForegroundConnection();
                presenter.listeners.add(handle);
                Option<Integer> smallIcon = ((SettingsRepository) presenter.preferences).getInt("PLOT_SMALL_ICON");
                ForegroundServiceConnection connection = new ForegroundServiceConnection(presenter, handle, text, smallIcon);
                presenter.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                notification = handle;
            }
            updater.pendingNotification = notification;
        }

        try {
            // Takes up to eventBatchSize events out of the updater's set, "notification_sent"
            // first; the rest stay in the set for sendRemaining.
            Set<Event> batch = updater.collectEvents();
            if (location == null) {
                Logger.log(service.context, plotContext, "BasicNotificationService",
                        "Sending events. Triggered by %s", updater.triggerType.name);
                // Without a location only events are stored; the updater is passed as the hooks
                // object for the response.
                service.eventSender.storeEvents(
                        batch,
                        advertiserId,
                        advertiserOptOut,
                        properties,
                        updater,
                        publicKey,
                        plotContext
                );
            } else {
                // Stored geohashes are read only on the location path, where they are sent along
                // with the device state gathered below.
                Collection<NamedTimestamp> geohashes = service.geohashReader.getGeohashes();
                Logger.log(service.context, plotContext, "BasicNotificationService",
                        "Syncing cache. Triggered by %s", updater.triggerType.name);
                // Unboxing: accuracy must not be null when location is non-null.
                float accuracyValue = accuracy;

                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // A null receiver makes registerReceiver return the current sticky
                // ACTION_BATTERY_CHANGED intent without registering anything.
                Intent batteryStatus = service.batteryMonitor.context.registerReceiver(null, filter);
                // Level as a percentage of scale: level 45 with scale 100 gives 45.0 / 100 * 100 =
                // 45; the float division keeps the fraction until the int cast truncates it.
                int batteryLevel = (int) ((float) (batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1)
                        / (batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1) * 100.0F);
                boolean charging = service.batteryMonitor.isCharging();
                PlatformContext network = (PlatformContext) service.networkObserver;
                // Only Wi-Fi is distinguished; any other connection is reported as "NONE".
                String networkType = network.networkMonitor.wifi.booleanValue() ? "WIFI" : "NONE";
                boolean metered = network.networkMonitor.metered;
                boolean roaming = network.networkMonitor.roaming;

                service.eventSender.storeEventsAndLoadNotifications(
                        batch,
                        location,
                        accuracyValue,
                        beaconNotificationVersion,
                        advertiserId,
                        advertiserOptOut,
                        properties,
                        updater,
                        publicKey,
                        service.supportsBeacons,
                        updater.triggerType,
                        batteryLevel,
                        charging,
                        networkType,
                        metered,
                        roaming,
                        geohashes,
                        plotContext
                );
            }
        } catch (Throwable t) {
            // Any failure while setting up or sending hides the sticky notification before the
            // exception propagates, so it is not left showing.
            updater.hideNotification();
            throw t;
        }

        // With no PLOT_PUBLIC_KEY stored, the sticky notification is hidden as soon as the send
        // call returns instead of waiting for a response.
        if (publicKey.isEmpty()) {
            updater.hideNotification();
        }
    }

    /**
     * Returns the larger of maxUpdateInterval and the stored PLOT_SUSPEND_INTERVAL, absent
     * counting as 0: with maxUpdateInterval 600, a stored 1800 gives 1800 and no stored value
     * gives 600.
     */
    public static int getSuspendInterval(BasicNotificationService service) {
        return Math.max(
                service.maxUpdateInterval,
                ((SettingsRepository) service.preferences).getInt("PLOT_SUSPEND_INTERVAL").getOrElse(0)
        );
    }

    /**
     * Allows one sync per syncIntervalMs. A call inside the window reports false at once, without
     * running throttler.
     */
    public final void requestSync(
            final Callback callback,
            final String requestName,
            final Throttler throttler,
            final Option<PlotContext> plotContext
    ) {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so setting the
        // clock does not move the window.
        final long now = SystemClock.elapsedRealtime();
        boolean doSync;
        synchronized (lock) {
            doSync = lastSyncTime == -1;
            // With syncIntervalMs 60000 and lastSyncTime 1000, a call at 30000 is refused and one
            // at 62000 proceeds; at exactly 61000 it is still refused because the test is strict.
            doSync |= lastSyncTime + syncIntervalMs < now;
            if (doSync) {
                // Claiming the window inside the lock means two concurrent callers cannot both see
                // it free.
                lastSyncTime = now;
            }
        }

        if (doSync) {
            // The throttler gets a wrapping callback; when it reports, lastSyncTime returns to -1,
            // so the next request may sync at once. If it never reports, requests stay refused
            // until syncIntervalMs has passed since the claim.
            throttler.run(new Callback() {
                public boolean finished = false;

                @Override
                public void onResult(final boolean success, final Option<PlotContext> plotContext) {
                    finished = true;
                    synchronized (lock) {
                        lastSyncTime = -1;
                    }
                    callback.onResult(success, plotContext);
                }
            });
        } else {
            // Refused calls complete with false and the caller's plotContext, leaving lastSyncTime
            // untouched.
            callback.onResult(false, plotContext);
        }
    }

    /**
     * Runs one sync; reporting through the given callback is what releases the sync window before
     * the interval ends.
     */
    public interface Throttler {
        void run(Callback callback);
    }

    /**
     * Carries one sendEvents run across asynchronous responses: events holds what has not yet been
     * sent and shrinks as batches are taken, and pendingNotification holds the sticky notification
     * until hideNotification clears it.
     */
    public final class NotificationUpdater implements Hooks.Before, Hooks.After {
        public final Set<Event> events;
        public final Callback callback;
        public final TriggerSource triggerType;

        /**
         * Assigned by sendEvents only when a sticky notification was requested; null otherwise.
         */
        public Trigger.Callback pendingNotification;

        public NotificationUpdater(final Set<Event> events, final Callback callback, final TriggerSource triggerType) {
            this.events = events;
            this.callback = callback;
            this.triggerType = triggerType;
        }

        /**
         * An empty message goes straight to the next batch; otherwise two tasks are enqueued on
         * the database thread in order, the update timestamp and then the processing.
         */
        public void onDataUpdate(Set<Event> recentEvents, GeoPoint location, Option<PushMessage> message, Option<String> plotPublicKey, Option<PlotContext> plotContext) {
            // Taken on the calling thread, so the save_time_ms metric below includes time spent
            // waiting in the database queue.
            long saveStart = System.currentTimeMillis();

            if (message.isEmpty()) {
                Logger.log(context, plotContext, "BasicNotificationService", "Received empty data update response");
                // Nothing to apply; the remaining events still go out and the callback completes.
                sendRemaining(NotificationUpdater.this, plotContext);
            } else {
                PushMessage pushMessage = message.get();

                // A full update stamps the full-update time, and a quick update the quick-update
                // time. A message that is neither stamps nothing. The stamp is written on the
                // database thread, which closes the connection after each batch.
                databaseThread.enqueue(new DatabaseWork() {
                    @Override
                    public void execute() {
                        if (pushMessage.isFullUpdate()) {
                            SettingsRepository store = (SettingsRepository) ((MatchRunNotifier) matchRunNotifier).settings;
                            store.putSetting("PLOT_LAST_FULL_DATA_UPDATE", store.dateFormat.format(new Date()));
                        } else if (pushMessage.isQuickUpdate()) {
                            SettingsRepository store = (SettingsRepository) ((MatchRunNotifier) matchRunNotifier).settings;
                            store.putSetting("PLOT_LAST_QUICK_DATA_UPDATE", store.dateFormat.format(new Date()));
                        }
                    }
                });

                databaseThread.enqueue(new DatabaseWork() {
                    @Override
                    public void execute() {
                        try {
                            Logger.log(context, plotContext, "BasicNotificationService", "Received %d geohashes.", pushMessage.geohashGroupCount());

                            // Removes the events this response covers whether or not the settings
                            // below are applied.
                            eventManager.deleteEvents(recentEvents);

                            SettingsRepository preferences = (SettingsRepository) BasicNotificationService.this.preferences;
                            //preferences must be applied only if this data update is for the current client
                            Option<String> currentKey = preferences.getString("PLOT_PUBLIC_KEY");
                            if (plotPublicKey.equals(currentKey)) {
                                // Storing returns the beacon UUIDs found in the message.
                                Set<String> beaconUuids = syncDataWriter.storeSyncData(pushMessage).values;

                                // A full update replaces the stored beacon UUIDs, even with an
                                // empty set; a quick update only adds, and an empty quick set
                                // leaves them unchanged.
                                if (pushMessage.isFullUpdate()) {
                                    Logger.log(context, plotContext, "BasicNotificationService", "Received %d beacon UUIDs: %s", beaconUuids.size(), beaconUuids);
                                    preferences.setBeaconUuids(beaconUuids);
                                } else if (!beaconUuids.isEmpty()) {
                                    Logger.log(context, plotContext, "BasicNotificationService", "Received %d beacon UUIDs in quick data update. Adding them to the already existing list of beacons", beaconUuids.size());
                                    Set<String> uuids = preferences.getBeaconUuids();
                                    if (uuids.isEmpty()) {
                                        preferences.setBeaconUuids(beaconUuids);
                                    } else {
                                        // Quick UUIDs are merged into the stored set: stored {a,
                                        // b} plus received {b, c} saves {a, b, c}.
                                        uuids.addAll(beaconUuids);
                                        preferences.setBeaconUuids(uuids);
                                    }
                                }

                                // An interval of -1 in the message is stored as no suspend
                                // interval.
                                if (pushMessage.getUpdateInterval() != -1) {
                                    preferences.setSuspendInterval(new Some<>(pushMessage.getUpdateInterval()));
                                } else {
                                    preferences.setSuspendInterval(None.<Integer>getInstance());
                                }

                                // store events flag of the message, true when absent
                                int storeEventsOffset = pushMessage.fieldOffset(16);
                                // fieldOffset 0 means the field is absent; otherwise the byte at
                                // position plus offset is read and any non-zero value counts as
                                // true.
                                Some<Boolean> storeEventsValue = new Some<>(storeEventsOffset == 0
                                        || pushMessage.buffer.get(storeEventsOffset + pushMessage.position) != 0);
                                if (storeEventsValue.isEmpty()) {
                                    preferences.remove("PLOT_STORE_EVENTS");
                                } else {
                                    preferences.putSetting("PLOT_STORE_EVENTS", storeEventsValue.get() ? "true" : "false");
                                }
                                // Removing this key resets the backoff grown by onEventsFailed, so
                                // the next failure starts again at the bottom of its range.
                                preferences.remove("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
                                preferences.putDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", location.latitude);
                                preferences.putDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", location.longitude);
                            }

                            long saveTime = System.currentTimeMillis() - saveStart;
                            // Metric failures are swallowed so they cannot stop the next batch
                            // from being sent.
                            try {
                                if (performanceTracer.enabled) {
                                    performanceTracer.trace.putMetric("save_time_ms", saveTime);
                                }
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                            // The next batch is sent before the tracer stops; any throw in this
                            // task hides the notification and propagates to the database thread.
                            sendRemaining(NotificationUpdater.this, plotContext);
                            performanceTracer.stop();
                        } catch (Throwable t) {
                            hideNotification();
                            throw t;
                        }
                    }
                });
            }
        }

        /**
         * Ends the run when no events remain by hiding the notification and reporting success.
         * Otherwise it takes the next batch of up to eventBatchSize and sends it events-only with
         * freshly read settings, passing the same updater so its hooks handle that response too.
         */
        public static void sendRemaining(NotificationUpdater updater, Option<PlotContext> context) {
            if (updater.events.isEmpty()) {
                updater.hideNotification();
                updater.callback.onResult(true, context);
            } else {
                final Set<Event> events = updater.takeEvents(0);
                SettingsRepository preferences = (SettingsRepository) updater.outer().preferences;
                Option<String> publicKey = preferences.getString("PLOT_PUBLIC_KEY");
                Option<String> advertiserId = preferences.getString("PLOT_ADVERTISER_ID");
                Option<Boolean> advertiserOptOut =
                        preferences.getBoolean("PLOT_ADVERTISER_OPT_OUT");
                Map<String, String> properties = preferences.getProperties();

                updater.outer().eventSender.storeEvents(
                        events,
                        advertiserId,
                        advertiserOptOut,
                        properties,
                        updater,
                        publicKey,
                        context
                );
            }
        }

        /**
         * Hands the failure to a FailedSendTask on the database thread, so the callback is
         * completed there and not on the caller's thread.
         */
        public void onSendFailed(
                final Set<Event> events,
                final Exception e,
                final Option<PlotContext> plotContext
        ) {
            databaseThread.enqueue(new FailedSendTask(this, e, plotContext));
        }

        /**
         * Logs at once, then on the database thread backs off, records an "error" event and
         * completes the callback with false.
         */
        public void onEventsFailed(
                final Set<Event> events,
                final Exception e,
                final Option<PlotContext> plotContext
        ) {
            Logger.logException(context, "BasicNotificationService", "Failed to send events and load notifications", e);
            databaseThread.enqueue(new DatabaseWork() {
                @Override
                public void execute() {
                    try {
                        // Grows the stored minimum update interval by 60 and clamps it to
                        // [minUpdateInterval, maxUpdateInterval]: with 60 and 600, absent gives
                        // 60, then 120, 180, and it stays at 600 once reached.
                        final int currentInterval = Math
                                .max(minUpdateInterval,
                                        Math.min(
                                                ((SettingsRepository) preferences).getInt(
                                                        "PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").getOrElse(0)
                                                        + 60,
                                                maxUpdateInterval
                                        )
                                );
                        ((SettingsRepository) preferences)
                                .putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", currentInterval);

                        HashMap<String, String> meta = new HashMap<String, String>(1);

                        //must write message key always
                        String message = e.getMessage();
                        meta.put("message", message != null ? message : "");

                        //must write exception key always
                        meta.put("exception", "");

                        meta.put("level", "INFO");
                        meta.put("domain", "dataupdate");

                        eventManager.addEvent("error", new Date(), meta);
                        // Hides before completing the callback, so the notification is gone by the
                        // time the caller learns of the failure.
                        hideNotification();
                        callback.onResult(false, plotContext);
                        performanceTracer.stop();
                    } catch (Throwable t) {
                        hideNotification();
                        throw t;
                    }
                }
            });
        }

        /**
         * The field is cleared only after onStop returns, so if onStop throws it stays set and a
         * later call tries again. Runtime exceptions are logged, not thrown, so callers inside
         * catch blocks still rethrow their original error.
         */
        public final void hideNotification() {
            try {
                Trigger.Callback notification = pendingNotification;
                if (notification != null) {
                    notification.onStop();
                    pendingNotification = null;
                }
            } catch (RuntimeException e) {
                Logger.logException(context, "BasicNotificationService", "Failed to hide notification", e);
            }
        }

        /**
         * Fills a batch with "notification_sent" events first, then tops it up with any others.
         * With eventBatchSize 3 and events A and D of that type plus B and C, A and D are taken,
         * then takeEvents(2) adds one of B or C; the fourth stays in the set.
         */
        public final Set<Event> collectEvents() {
            Set<Event> batch = new HashSet<Event>(eventBatchSize);
            Iterator<Event> iterator = events.iterator();
            int i = 0;
            // Can walk the whole set when fewer than eventBatchSize matching events exist;
            // non-matching ones are skipped, not removed.
            while (i < eventBatchSize && iterator.hasNext()) {
                Event event = iterator.next();
                if ("notification_sent".equals(event.getType())) {
                    batch.add(event);
                    iterator.remove();
                    i += 1;
                }
            }
            if (i < eventBatchSize) {
                Set<Event> next = takeEvents(i);
                batch.addAll(next);
            }
            return batch;
        }

        /**
         * Takes at most eventBatchSize minus takenSoFar events, removing each through the
         * iterator; a count already at the cap or an empty set yields an empty batch.
         */
        public final Set<Event> takeEvents(int takenSoFar) {
            Set<Event> batch = new HashSet<Event>(eventBatchSize);

            Iterator<Event> iterator = events.iterator();
            while (takenSoFar < eventBatchSize && iterator.hasNext()) {
                Event event = iterator.next();
                batch.add(event);
                iterator.remove();
                takenSoFar += 1;
            }
            return batch;
        }

        /**
         * Lets the static sendRemaining and FailedSendTask reach the enclosing service's fields.
         */
        public BasicNotificationService outer() {
            return BasicNotificationService.this;
        }
    }

}
