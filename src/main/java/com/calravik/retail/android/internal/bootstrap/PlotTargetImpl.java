package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.calravik.retail.android.AsynchronousBroadcastCaptureReceiver;
import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerData;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.support.BroadcastCapture;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the operations by sending the intents their handlers take to PlotBroadcastHandler, in
 * process. Lists come back through BroadcastCapture, so those calls block and must not run on the
 * main thread. Values kept in the database are read on the database thread and handed to the
 * callback on the main thread.
 */
public final class PlotTargetImpl implements PlotTarget {
    public final Settings settings;
    public final Formatter preferences;
    public final DeviceIdProvider deviceIdProvider;
    public final Context context;
    public final boolean debug;
    public final AppConfig databaseThread;
    /**
     * The configuration's enable-on-first-run, set only while no enabled flag was ever stored.
     */
    public Option<Boolean> enableOnFirstRun = None.getInstance();

    public PlotTargetImpl(Settings settings, Formatter preferences, DeviceIdProvider deviceIdProvider, Context context,
                          boolean debug, AppConfig databaseThread) {
        this.settings = settings;
        this.preferences = preferences;
        this.deviceIdProvider = deviceIdProvider;
        this.context = context;
        this.debug = debug;
        this.databaseThread = databaseThread;

        // The configuration's debug flag becomes the debug_enabled setting.
        Bundle keys = new Bundle();
        keys.putBoolean("debug_enabled", debug);
        // Sending from the constructor means every new target re-sends its debug flag before any
        // other call.
        sendSettings(keys);
    }

    /**
     * A settings intent; the settings go into its "keys" Bundle.
     */
    public Intent createIntent() {
        return createIntent("com.calravik.settings");
    }

    public Intent createIntent(String action) {
        // The component is set explicitly, so the intent is addressed to PlotBroadcastHandler and
        // not to every receiver that declares the same action.
        return new Intent(action, null, context, PlotBroadcastHandler.class);
    }

    public void send(Intent intent) {
        PlotHelpers.handleBroadcastIntent("PlotTarget", context, intent);
    }

    public void sendSettings(Bundle keys) {
        Intent intent = createIntent();
        intent.putExtra("keys", keys);
        send(intent);
    }

    /**
     * Runs the read on the database thread and hands its result to the callback on the main
     * thread.
     */
    public <T> void readAndPost(final Read<T> read, final Plot.PlotCallback<T> callback) {
        databaseThread.enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                // If the read throws, this work ends and the callback is never called.
                final T value = read.read();
                // The callback always runs one message later on the main thread, even when the
                // caller was already on it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.apply(value);
                    }
                });
            }
        });
    }

    public interface Read<T> {
        T read();
    }

    @Override
    public void start() {
        // The service starts at once, while the add-on broadcast waits until a configuration has
        // been applied.
        send(createIntent("com.calravik.internal.start_service"));
        Plot.executeWhenReady(new BroadcastRunnable(context, "plot.addon.enable"));
    }

    @Override
    public void stop() {
        send(createIntent("com.calravik.internal.stop_service"));
        // Mirrors start: the service stops at once and the add-on broadcast waits for a
        // configuration.
        Plot.executeWhenReady(new BroadcastRunnable(context, "plot.addon.disable"));
    }

    /**
     * An attribution event named after the event; the other values that are given go along as its
     * properties.
     */
    @Override
    public void logEvent(String event, Option<Integer> code, Option<Integer> level, String requestIdentifier,
                         String action, String label, Integer value, boolean value_fails, boolean noninteraction,
                         Boolean immediate, Option<Boolean> visited, Option<Boolean> email) {
        // Only given values become properties, all as strings. The two plain booleans are always
        // included, e.g. "false".
        HashMap<String, String> extra = new HashMap<String, String>();
        if (code.isDefined()) {
            extra.put("code", code.get().toString());
        }
        if (level.isDefined()) {
            extra.put("level", level.get().toString());
        }
        if (requestIdentifier != null) {
            extra.put("request_identifier", requestIdentifier);
        }
        if (action != null) {
            extra.put("action", action);
        }
        if (label != null) {
            extra.put("label", label);
        }
        if (value != null) {
            extra.put("value", value.toString());
        }
        extra.put("value_fails", Boolean.toString(value_fails));
        extra.put("noninteraction", Boolean.toString(noninteraction));
        if (immediate != null) {
            extra.put("immediate", immediate.toString());
        }
        if (visited.isDefined()) {
            extra.put("visited", visited.get().toString());
        }
        if (email.isDefined()) {
            extra.put("email", email.get().toString());
        }

        Intent intent = createIntent("com.calravik.internal.send_attribution_event");
        intent.putExtra("actionName", event);
        // HashMap is Serializable, so the whole map travels as one extra.
        intent.putExtra("extra", extra);
        send(intent);
    }

    /**
     * A segmentation property; a new or changed value forces a data update.
     */
    @Override
    public void setProperty(String name, String value) {
        Bundle keys = new Bundle();
        // Name and value travel as a two-element array, with the name first.
        keys.putStringArray("property", new String[]{name, value});
        sendSettings(keys);
    }

    /**
     * A boolean setting, such as "debug_enabled", "emulator_testing", "enable_background_location",
     * "advertiser_opt_out" or "force_update".
     */
    @Override
    public void setFlag(String name, boolean value) {
        Bundle keys = new Bundle();
        keys.putBoolean(name, value);
        sendSettings(keys);
    }

    /**
     * Tells the library the device entered or left regions it does not monitor itself; each map
     * describes one region.
     */
    @Override
    public void recordTrigger(Collection<Map<String, String>> regions, TriggerType triggerType, Map<String, String> tags) {
        Intent intent = createIntent("com.calravik.internal.external-region-trigger");
        // The last argument is true only for EXIT.
        intent.putExtra("request", new TriggerData(regions, triggerType, tags, TriggerType.EXIT.equals(triggerType)));
        send(intent);
    }

    /**
     * The notifications and geotriggers nearest to the current location. Blocks for up to ten
     * seconds.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<BaseTrigger> getTriggers() {
        // The cast is unchecked, so a response with another element type fails only when an
        // element is used.
        return (Collection<BaseTrigger>) new BroadcastCapture(context,
                "com.calravik.internal.list_nearest_notifications_response",
                createIntent("com.calravik.internal.list_nearest_notifications")).await();
    }

    /**
     * Hands the debug log over to be shared.
     */
    @Override
    public void flush() {
        send(createIntent("com.calravik.sendlog"));
    }

    /**
     * A forced match run and data update.
     */
    @Override
    public void refresh() {
        send(createIntent("com.calravik.internal.foreground_update"));
    }

    /**
     * The minimum time in seconds between two data updates. A failed update raises it and a
     * successful one clears it.
     */
    @Override
    public void setInterval(final long interval) {
        // The write is queued, and the call returns before the value is stored. The value is
        // stored as an int, so it must fit the int range.
        databaseThread.enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                ((SettingsRepository) preferences).putInt("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", (int) interval);
            }
        });
    }

    /**
     * The segmentation properties.
     */
    @Override
    public void requestTags(Plot.PlotCallback<Map<String, String>> callback) {
        readAndPost(new Read<Map<String, String>>() {
            @Override
            public Map<String, String> read() {
                return ((SettingsRepository) preferences).getProperties();
            }
        }, callback);
    }

    /**
     * A test location, used instead of the device's location while debug is enabled.
     */
    @Override
    public void updateLocation(Location location) {
        Intent intent = createIntent("com.calravik.test_location");
        intent.putExtra("location", location);
        send(intent);
    }

    @Override
    public void requestContextualPage(final RequestContextualPageCallback callback) {
        // Unlike the list calls, this does not block; the page arrives through the callback.
        new AsynchronousBroadcastCaptureReceiver(context, "com.calravik.internal.get_contextual_page_response",
                createIntent("com.calravik.internal.get_contextual_page"),
                new AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback() {
                    @Override
                    public void handle(Object value) {
                        // A response value that is not a String throws ClassCastException here.
                        callback.handle((String) value);
                    }
                }).registerReceiverAndSendIntent();
    }

    /**
     * The device id sent to the back end; one is created when there is none yet.
     */
    @Override
    public void requestIdentifier(Plot.PlotCallback<String> callback) {
        readAndPost(new Read<String>() {
            @Override
            public String read() {
                // Runs on the database thread, in queue order with all other database work.
                return deviceIdProvider.getOrCreateDeviceId();
            }
        }, callback);
    }

    /**
     * Clears the history of sent notifications and geotriggers, then the account: the local state
     * and the device id go and a fresh sync follows, as on a change of public token.
     */
    @Override
    public void reset() {
        send(createIntent("com.calravik.internal.clear_sent_notifications"));
        send(createIntent("com.calravik.internal.clear_sent_geotriggers"));
        databaseThread.enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                // The lock keeps the device awake during the restart. The finally ends its hold
                // under the same tag even when restart throws.
                OperationTracker tracker = ((WakeLockFactory) SharedInstance.getInstance(context)).newLock("PlotTarget_reset");
                try {
                    PlotSdk.instance.matchListener.restart(tracker, None.<PlotContext>getInstance());
                } finally {
                    tracker.end("PlotTarget_reset");
                }
            }
        });
    }

    /**
     * Blocks for up to ten seconds.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<SentNotification> getSentNotifications() {
        return (Collection<SentNotification>) new BroadcastCapture(context,
                "com.calravik.internal.list_sent_notifications_response",
                createIntent("com.calravik.internal.list_sent_notifications")).await();
    }

    /**
     * Blocks for up to ten seconds.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<SentGeotrigger> getSentGeotriggers() {
        return (Collection<SentGeotrigger>) new BroadcastCapture(context,
                "com.calravik.internal.list_sent_geotriggers_response",
                createIntent("com.calravik.internal.list_sent_geotriggers")).await();
    }

    /**
     * Removes the segmentation property; an empty value deletes it.
     */
    @Override
    public void removeProperty(String name, String value) {
        // The value argument is ignored; the property is always set to the empty string.
        setProperty(name, "");
    }

    /**
     * The time of the last match run, in milliseconds since the epoch. Waits for the database
     * thread for up to ten seconds, so it must not run on that thread.
     */
    @Override
    public Option<Long> getTimestamp() {
        // Starts as None, so a timeout, an interrupt or a failed read returns None.
        final AtomicReference<Option<Long>> result = new AtomicReference<Option<Long>>(None.<Long>getInstance());
        final CountDownLatch done = new CountDownLatch(1);
        databaseThread.enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                try {
                    // The finally releases the waiting thread even when the read throws.
                    result.set(((SettingsRepository) preferences).getLong("PLOT_LAST_MATCH_TIMESTAMP"));
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // The result of await is ignored. After ten seconds, whatever result holds is
            // returned, and a late read has no effect. On the database thread itself, the queued
            // work cannot run before the wait ends, so the call would always take ten seconds and
            // return None.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then returns what is held so far.
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * The target exists only once the library is built, so it can always serve requests.
     */
    @Override
    public boolean isReady() {
        return true;
    }
}
