package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static com.calravik.retail.android.LibraryTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs the library against StandInServer with four campaigns near Dam Square. Checks the app's
 * receivers: notification filter, geotrigger handler, event filter and plain listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReceiversJobTest {
    /** What the app's receivers heard. */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /** The threads the app's event filter ran on. */
    static final List<Thread> filterThreads = Collections.synchronizedList(new ArrayList<>());

    private StandInServer server;
    private PlotTarget target;

    /** The app's notification filter: keeps the notifications not marked "skip". */
    public static class KeepFilter extends NotificationFilterBroadcastReceiverAsync {
        @Override
        public void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback) {
            List<FilterableNotification> kept = new ArrayList<>();
            for (FilterableNotification notification : notifications) {
                heard.add("offered " + notification.getMessage());
                if (!notification.getMessage().contains("skip")) {
                    kept.add(notification);
                }
            }
            callback.passNotifications(kept);
        }
    }

    /** Flags the notifications marked "skip", so they are held back, and passes them first. */
    public static class FlagFilter extends NotificationFilterBroadcastReceiverAsync {
        @Override
        public void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback) {
            List<FilterableNotification> passed = new ArrayList<>();
            for (FilterableNotification notification : notifications) {
                notification.flagged = notification.getMessage().contains("skip");
                // Flagged items go in at index 0 and the rest at the end, so all flagged ones come
                // first. E.g. [Welcome, Welcome skip] passes as [Welcome skip, Welcome].
                passed.add(notification.flagged ? 0 : passed.size(), notification);
            }
            callback.passNotifications(passed);
        }
    }

    /** A second filter, to register twice. */
    public static class OtherFilter extends KeepFilter {
    }

    public static class GeotriggerHandler extends GeotriggerHandlerBroadcastReceiverAsync {
        @Override
        public void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback) {
            for (Geotrigger geotrigger : geotriggers) {
                heard.add("geotrigger " + geotrigger.getName());
            }
            callback.passGeotriggers(geotriggers);
        }
    }

    /** Keeps the events but the attribution events named "drop". */
    public static class DropFilter extends EventFilterBroadcastReceiver {
        @Override
        public List<Event> filterEvents(List<Event> events) {
            // Records the thread so the test can check that every filter run's thread ends.
            filterThreads.add(Thread.currentThread());
            List<Event> kept = new ArrayList<>();
            for (Event event : events) {
                // The literal sits first, so an event without an action_name is kept rather than
                // throwing.
                if (!"drop".equals(event.getExtra().get("action_name"))) {
                    kept.add(event);
                }
            }
            return kept;
        }
    }

    /** The app's plain receiver for the library's broadcasts: hears the action and what it carries. */
    public static class Listener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action arrives package-qualified, as declare registers it. Cutting the package
            // name and one separator leaves e.g. plot.SentNotification.
            String action = intent.getAction().substring(context.getPackageName().length() + 1);
            SentNotification notification = intent.getParcelableExtra("notification");
            Location location = intent.getParcelableExtra("location");
            List<FilterableNotification> nearest = intent.getParcelableArrayListExtra("notifications");
            // Picks the sent notification's message, else the location's latitude, else the
            // nearest list's size. An intent carrying none of the three throws
            // NullPointerException.
            Object value = notification != null ? notification.getMessage() : location != null ? (Object) location.getLatitude() : nearest.size();
            heard.add(action + " " + value);
        }
    }

    /** The app's own receiver for taps. */
    public static class TapListener extends Listener {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add("tap");
            // Records tap before the inherited line, so the test sees the app's own receiver got
            // the open action.
            super.onReceive(context, intent);
        }
    }

    /** Declares the app's receiver for the package-qualified action, as its manifest would. */
    private static void declare(String receiver, String action) {
        // Registers the receiver and its filter with Robolectric's package manager, so a broadcast
        // for the action resolves to it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = context().getPackageName();
        info.name = receiver;
        shadowOf(context().getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(context().getPackageManager()).addIntentFilterForReceiver(new ComponentName(context(), receiver),
                new IntentFilter(PlotHelpers.qualifyWithPackageName(context(), action)));
    }

    private void start() throws Exception {
        heard.clear();
        filterThreads.clear();
        // All four points lie within 0.0001 degrees of the test fix, about 11 m in latitude, well
        // inside each 100 m radius. All four campaigns match at once.
        Path data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, "[{\"id\": \"keep\", \"message\": \"Welcome\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"skip\", \"message\": \"Welcome, skip\", \"latitude\": 52.3732, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"geo\", \"message\": \"Silent\", \"handlerType\": \"geotrigger\", \"latitude\": 52.3731, \"longitude\": 4.8927, \"radius\": 100},"
                + " {\"id\": \"page\", \"data\": \"dam-page\", \"handlerType\": \"contextualPage\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100}]");
        // Integer.getInteger returns null when the standin.port property is unset.
        server = new StandInServer(data, Integer.getInteger("standin.port"), "test-token");
        server.start();
        damSquare();
        target = LibraryTestSupport.startConfigured();
    }

    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        server.stop();
    }

    private static Location damSquare() {
        return LibraryTestSupport.fix(52.3731, 4.8926);
    }

    /** The device stands on Dam Square, which is also given as the test location. */
    private void standOnDamSquare() {
        target.updateLocation(damSquare());
        LibraryTestSupport.idleDatabase();
    }

    /** The notifications shown, by their text. */
    private static Map<String, android.app.Notification> shown() {
        Map<String, android.app.Notification> shown = new HashMap<>();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            // Keyed by body text. Two notifications with the same text keep only the last one.
            shown.put(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)), notification);
        }
        return shown;
    }

    /** Runs a blocking request off the main thread, as an app must, while the main looper runs. */
    private static <T> T offMain(Callable<T> request) {
        // The request runs on its own thread while the test polls isDone, so the main looper keeps
        // running for callbacks the request needs. A failure surfaces as AssertionError.
        FutureTask<T> task = new FutureTask<>(request);
        new Thread(task).start();
        LibraryTestSupport.await(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theAppFiltersNotificationsHandlesGeotriggersAndHearsTheMatch() throws Exception {
        declare(KeepFilter.class.getName(), "plot.FilterNotifications");
        declare(GeotriggerHandler.class.getName(), "plot.HandleGeotriggers");
        for (String action : new String[]{"plot.SentNotification", "plot.NewLocation", "plot.NearestNotificationsLoaded"}) {
            declare(Listener.class.getName(), action);
        }
        declare(TapListener.class.getName(), "plot.OpenedNotification");
        start();
        standOnDamSquare();
        LibraryTestSupport.await(() -> heard.contains("plot.SentNotification Welcome"));
        // A geotrigger_sent row with date_opened set marks the geotrigger as handled.
        LibraryTestSupport.await(() -> query("SELECT date_opened FROM geotrigger_sent") != null);
        assertTrue(shown().containsKey("Welcome"));
        // KeepFilter was offered this one (checked below) but did not pass it on.
        assertFalse(shown().containsKey("Welcome, skip"));
        assertTrue(heard.containsAll(List.of("offered Welcome, skip", "geotrigger Silent", "plot.NewLocation 52.3731")));
        assertTrue(heard.stream().anyMatch(h -> h.startsWith("plot.NearestNotificationsLoaded ")));
        // Exactly one geotrigger_handled event, since the handler passed back its single
        // geotrigger.
        assertEquals("1", query("SELECT COUNT(*) FROM events WHERE type = ?", "geotrigger_handled"));

        // The user taps the notification.
        shown().get("Welcome").contentIntent.send();
        LibraryTestSupport.await(() -> heard.contains("plot.OpenedNotification Welcome"));
        assertTrue(heard.contains("tap"));
    }

    @Test
    public void aFlaggedNotificationIsHeldBackAndTheOnesPassedAfterItShow() throws Exception {
        declare(FlagFilter.class.getName(), "plot.FilterNotifications");
        start();
        standOnDamSquare();
        // The flagged notification is passed first but not shown, and the one passed after it
        // still shows.
        LibraryTestSupport.await(() -> shown().containsKey("Welcome"));
        assertFalse(shown().containsKey("Welcome, skip"));
    }

    @Test
    public void plotTargetsRequestsAnswerFromTheDatabase() throws Exception {
        start();
        // Only the identifier answer is awaited. The tags check relies on the tags callback having
        // run by then.
        Object[] answers = new Object[2];
        target.setProperty("tier", "gold");
        target.requestTags(tags -> answers[0] = tags);
        target.requestIdentifier(id -> answers[1] = id);
        LibraryTestSupport.await(() -> answers[1] != null);
        assertEquals(Map.of("tier", "gold"), answers[0]);
        assertEquals(LibraryTestSupport.setting("PLOT_DEVICE_ID"), answers[1]);

        // The property goes up with the next data update. With no app filter or handler, every
        // notification shows and the geotrigger is handled at once.
        standOnDamSquare();
        // Welcome, skip shows here because this test declares no filter.
        LibraryTestSupport.await(() -> shown().containsKey("Welcome, skip") && query("SELECT date_opened FROM geotrigger_sent") != null);
        assertEquals(Map.of("tier", "gold"), server.getSegmentationProperties());
        // These calls block, so they run off the main thread. Two sent notifications; the
        // geotrigger is counted by getSentGeotriggers.
        assertEquals(2, offMain(target::getSentNotifications).size());
        assertEquals("Silent", offMain(target::getSentGeotriggers).iterator().next().getName());
        String[] page = new String[1];
        target.requestContextualPage(value -> page[0] = value);
        LibraryTestSupport.await(() -> page[0] != null);
        assertEquals("dam-page", page[0]);

        target.removeProperty("tier", "gold");
        answers[0] = null;
        target.requestTags(tags -> answers[0] = tags);
        LibraryTestSupport.await(() -> answers[0] != null);
        assertEquals(Map.of(), answers[0]);

        // idleDatabase lets the reset finish before the counts are read.
        target.reset();
        LibraryTestSupport.idleDatabase();
        assertEquals(0, offMain(target::getSentNotifications).size());
        assertEquals(0, offMain(target::getSentGeotriggers).size());
    }

    @Test
    public void theAppsEventFilterChoosesTheStoredEventsAndTwoFiltersOrAMissingClassCountAsNone() throws Exception {
        declare(DropFilter.class.getName(), "plot.FilterEvents");
        declare(KeepFilter.class.getName(), "plot.FilterNotifications");
        // Two receivers for one filter action count as no filter, so KeepFilter never runs and
        // Welcome, skip shows.
        declare(OtherFilter.class.getName(), "plot.FilterNotifications");
        // A handler whose class is not in the app counts as none: the geotrigger is handled at once.
        declare("com.calravik.retail.android.RemovedHandler", "plot.HandleGeotriggers");
        start();
        standOnDamSquare();
        LibraryTestSupport.await(() -> shown().containsKey("Welcome, skip") && query("SELECT date_opened FROM geotrigger_sent") != null);
        for (String name : new String[]{"drop", "keep"}) {
            // Only the name differs between the two events. The optional values are None and the
            // rest null.
            target.logEvent(name, None.<Integer>getInstance(), None.<Integer>getInstance(), null, null, null, null,
                    false, false, null, None.<Boolean>getInstance(), None.<Boolean>getInstance());
        }
        // The logged name ends up in the event's extra, which LIKE matches.
        LibraryTestSupport.await(() -> "1".equals(query("SELECT COUNT(*) FROM events WHERE type = ? AND extra LIKE ?", "attribution", "%keep%")));
        LibraryTestSupport.idleDatabase();
        // Empty: no filter, handler or listener of the app recorded anything.
        assertTrue(heard.isEmpty());
        assertEquals("0", query("SELECT COUNT(*) FROM events WHERE type = ? AND extra LIKE ?", "attribution", "%drop%"));
        // Each event went to a new filter receiver; none of their threads stays behind.
        assertTrue(filterThreads.size() > 2);
        // Polls until every recorded thread has ended, not just the last one.
        LibraryTestSupport.await(() -> filterThreads.stream().noneMatch(Thread::isAlive));
    }
}
