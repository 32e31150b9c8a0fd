package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.await;
import static com.calravik.retail.android.LibraryTestSupport.context;
import static com.calravik.retail.android.LibraryTestSupport.query;
import static com.calravik.retail.android.LibraryTestSupport.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Locations, scheduled work, taps, test locations and the sticky notification, on the fallback
 * framework unless a test installs HMS Core.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackJobTest {
    /**
     * Same latitude as every campaign's centre; with longitude 4.8926 a fix here lies inside the
     * 100 m geofence.
     */
    private static final double DAM = 52.3731;
    /** About 4.5 km north of Dam Square, near enough for the stand-in to send its campaigns. */
    private static final double FAR = 52.4131;
    /**
     * matchRun waits on this alarm, because each match run on the fallback sets a new one when it
     * ends.
     */
    private static final String LOCATION_UPDATE = "com.calravik.scheduled-location-update";
    /** The library spaces match runs 5 s apart, by the wall clock, which simulated time does not move. */
    private static final long NEXT_MATCH = 6000;
    /** It reuses a location for 10 s, by the wall clock too. */
    private static final long NEXT_LOCATION = 11000;

    /**
     * Read once, so stop() can undo the zone theFallbacksAlarmsReachTheirHandlers sets; without
     * this, later tests in the JVM would run in UTC-12 or UTC+14.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private StandInServer server;
    private PlotTarget target;

    @After
    public void stop() {
        TimeZone.setDefault(ZONE);
        LibraryTestSupport.endProcess();
        // Tests that never call standIn leave this null.
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in holding the given campaigns, not yet started. */
    private void standIn(String... campaigns) throws Exception {
        // The campaigns go to a temporary file as one JSON array, which the server reads.
        Path data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, "[" + String.join(",", campaigns) + "]");
        // The port comes from the "standin.port" property; aSyncWaitingForTheNetwork binds a
        // silent socket to that same port to stand for the back end.
        server = new StandInServer(data, Integer.getInteger("standin.port"), "test-token");
    }

    /** A campaign with a 100 m geofence around Dam Square; its id is also its message. */
    private static String campaign(String id, String extra) {
        // The id is also the message, so notification(id) can find the post; extra is spliced
        // before the closing brace and must start with ", ".
        return "{\"id\": \"" + id + "\", \"message\": \"" + id + "\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100" + extra + "}";
    }

    /** Starts the process and the library, configured and so enabled. */
    private void startLibrary() {
        target = LibraryTestSupport.startConfigured();
    }

    private static Location location(double latitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(4.8926);
        here.setAccuracy(10);
        // Stamped with the wall clock, so the fix is current when the library receives it.
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /** The device's location, as LocationManager gives it. */
    private static void deviceAt(double latitude) {
        LibraryTestSupport.fix(latitude, 4.8926);
    }

    private static Notification notification(String text) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches ordinary text.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    private static int count(String sql, String... args) {
        return Integer.parseInt(query(sql, args));
    }

    /** The events of the type whose details hold the text, still queued or received by the stand-in. */
    private int events(String type, String text) {
        int received = 0;
        for (Map<String, Object> event : server.getEvents()) {
            // Counts both the events the server has received and those still queued locally, so
            // the result does not depend on whether an upload has happened yet.
            received += type.equals(event.get("eventType")) && String.valueOf(event.get("extra")).contains(text) ? 1 : 0;
        }
        // With empty text, LIKE '%%' only matches rows whose extra is not NULL, while the server
        // side counts every event of the type.
        return received + count("SELECT COUNT(*) FROM events WHERE type = ? AND extra LIKE ?", type, "%" + text + "%");
    }

    /** Lets real time pass. */
    private static void pause(long millis) {
        // Uses the wall clock because the library spaces its runs by it, and simulated time does
        // not advance it.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The fallback's alarm for the action, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms are told apart by the action of their PendingIntent's saved intent; the first
            // match is returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the fallback's alarm for the action, as AlarmManager would. */
    private static Runnable fire(String action) {
        return () -> alarms().fireAlarm(alarm(action));
    }

    /** Runs the trigger, and waits for the match run it starts to end: the fallback then sets its next location alarm. */
    private static void matchRun(Runnable trigger) {
        // The alarm is captured before the trigger, and the wait below compares by identity, so an
        // old alarm that is still in place does not end the wait.
        ShadowAlarmManager.ScheduledAlarm last = alarm(LOCATION_UPDATE);
        trigger.run();
        await(() -> alarm(LOCATION_UPDATE) != null && alarm(LOCATION_UPDATE) != last);
        // Lets the run's database writes settle so the following queries see them.
        LibraryTestSupport.idleDatabase();
    }

    @Test
    public void theScheduledLocationUpdateShowsACampaignOnEnteringItOnceInItsCooldown() throws Exception {
        // Cooldown is 3600 s, one hour, far longer than this test runs.
        standIn(campaign("Welcome to Dam Square", ", \"cooldownSeconds\": 3600"));
        server.start();
        deviceAt(FAR);
        // Far from the square, the first run stores the campaign (one notification row) but does
        // not post it.
        matchRun(this::startLibrary);
        assertEquals(1, count("SELECT COUNT(*) FROM notification"));
        assertNull(notification("Welcome to Dam Square"));

        // Inside: shown. Away, then back inside within the hour's cooldown: not shown again.
        for (double latitude : new double[]{DAM, FAR, DAM}) {
            deviceAt(latitude);
            // Waits past the 10 s reuse, so the run reads the new fix and not the previous one.
            pause(NEXT_LOCATION);
            matchRun(fire(LOCATION_UPDATE));
            // Checked after every step: leaving and coming back within the cooldown neither
            // removes the post nor posts it again.
            assertTrue(notification("Welcome to Dam Square") != null);
        }
        // Two entries, yet only one send is recorded.
        assertEquals(1, count("SELECT COUNT(*) FROM notification_sent"));
        assertEquals(1, events("notification_sent", ""));
        // Every run's operations ended before their wake locks' 80 s timeouts.
        assertEquals(0, events("error", "Lock not released"));
    }

    @Test
    public void theFallbacksAlarmsReachTheirHandlers() throws Exception {
        // The device's zone is on another day than UTC now (UTC-12 before noon UTC, UTC+14 after).
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati"));
        standIn(campaign("Welcome to Dam Square", ""));
        // The server is created but not started, so the first data update cannot reach it.
        deviceAt(FAR);
        // The back end can't be reached yet: the data update fails, and a retry is set for 30 min.
        matchRun(this::startLibrary);
        long now = SystemClock.elapsedRealtime();
        // Allows 60 s of tolerance around the 30 min delay.
        assertEquals(now + 30 * 60 * 1000, alarm("com.calravik.job.dataupdate-retry").triggerAtTime, 60 * 1000);
        // The fallback's significant-location alarm repeats every hour.
        assertEquals(60 * 60 * 1000, alarm("com.calravik.fallback-slc").interval);

        server.start();
        // Without this wait, the retry's match would fall within 5 s of the last run and be
        // skipped.
        pause(NEXT_MATCH);
        matchRun(fire("com.calravik.job.dataupdate-retry"));
        // The campaign is now stored, but the device is still 4.5 km away, so nothing is posted.
        assertEquals(1, count("SELECT COUNT(*) FROM notification"));

        // The hourly location moves the device more than 50 m: a match there shows the campaign.
        deviceAt(DAM);
        pause(NEXT_LOCATION);
        matchRun(fire("com.calravik.fallback-slc"));
        assertTrue(notification("Welcome to Dam Square") != null);

        // The alarms set for a dwell check and, while enabled, for the data update deliver these;
        // each runs a match, and the campaign stays shown once.
        for (String action : new String[]{"com.calravik.job.dwell", "com.calravik.job.dataupdate"}) {
            pause(NEXT_MATCH);
            // An explicit broadcast to PlotBroadcastHandler, as the alarm's PendingIntent delivers
            // it.
            matchRun(() -> context().sendBroadcast(new Intent(action, null, context(), PlotBroadcastHandler.class)));
        }
        assertEquals(1, count("SELECT COUNT(*) FROM notification_sent"));
        // One heartbeat a day, whatever the zone.
        assertEquals(1, events("heartbeat", ""));
    }

    @Test
    public void theDataUpdateAlarmIsSetWhileTheLibraryIsEnabled() throws Exception {
        startLibrary();
        // Four hours, in milliseconds.
        assertEquals(4 * 60 * 60 * 1000, alarm("com.calravik.job.dataupdate").interval);
        target.stop();
        // Lets stop() settle before the alarm is checked.
        LibraryTestSupport.idleDatabase();
        assertNull(alarm("com.calravik.job.dataupdate"));
        target.start();
        LibraryTestSupport.idleDatabase();
        assertTrue(alarm("com.calravik.job.dataupdate") != null);
    }

    @Test
    public void theHmsPeriodicWorksAreEnqueuedWhileTheLibraryIsEnabled() throws Exception {
        LibraryTestSupport.installHmsCore();
        // Unique periodic works that exist only while the library is enabled.
        String[] works = {"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"};
        startLibrary();
        for (String workName : works) {
            // Awaited, since the works are enqueued and cancelled asynchronously.
            await(() -> enqueued(workName));
        }
        target.stop();
        for (String workName : works) {
            await(() -> !enqueued(workName));
        }
        target.start();
        for (String workName : works) {
            await(() -> enqueued(workName));
        }
    }

    private static void runWorker(String workName) throws Exception {
        // PlotWorker decides which job to run from the "work-name" input.
        Data input = new Data.Builder().putString("work-name", workName).build();
        // get() blocks until the worker's future completes, so its effects are in place before the
        // database settles.
        TestListenableWorkerBuilder.from(context(), PlotWorker.class).setInputData(input).build().startWork().get();
        LibraryTestSupport.idleDatabase();
    }

    private static boolean enqueued(String workName) {
        try {
            // Any ENQUEUED instance of the unique work counts; a failed lookup fails the test.
            for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosForUniqueWork(workName).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void plotWorkersWorkNamesReachTheWorkScheduler() throws Exception {
        LibraryTestSupport.installHmsCore();
        standIn(campaign("Welcome to Dam Square", ""));
        server.start();
        deviceAt(DAM);
        startLibrary();
        // The device starts inside the geofence, so the first run posts the campaign.
        await(() -> notification("Welcome to Dam Square") != null);

        // The refresh and the dwell check run a match each.
        for (String workName : new String[]{"Plot-Refresh", "Plot-Dwell-Check"}) {
            pause(NEXT_MATCH);
            // Each match run adds a locationhistory row, so a run is observed as a rising row
            // count.
            int runs = count("SELECT COUNT(*) FROM locationhistory");
            runWorker(workName);
            await(() -> count("SELECT COUNT(*) FROM locationhistory") > runs);
        }
        // The data updates keep the 8-hourly data update enqueued; only the retry counts a failure.
        for (String workName : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Retry-Dataupdate"}) {
            // Cancelled first, so the await below shows that this worker enqueued the work again
            // and not that an earlier run left it enqueued.
            WorkManager.getInstance(context()).cancelUniqueWork("Plot-Fallback-Dataupdate").getResult().get();
            runWorker(workName);
            await(() -> enqueued("Plot-Fallback-Dataupdate"));
        }
        // Three data updates ran against a reachable server, yet only the retry added to the
        // count.
        assertEquals("1", setting("PLOT_NOTIFICATION_FAILURE_COUNT"));
        assertEquals(1, events("heartbeat", ""));
    }

    /** Makes an app installed whose activity opens the intents of the filter. */
    private static ComponentName installActivity(String packageName, IntentFilter filter) {
        // The activity is named after the package plus ".Main".
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Taps the notification, and returns the activity it started, if any. */
    private static Intent tap(String text) throws Exception {
        // Throws if no notification has the text.
        notification(text).contentIntent.send();
        LibraryTestSupport.idleDatabase();
        // Takes the started activity off the queue, so each tap sees only its own; null when none
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aTapRecordsTheOpenAndOpensWhatTheCampaignSays() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity for this app's package, which a campaign without data opens.
        ComponentName app = installActivity(context().getPackageName(), launcher);
        IntentFilter appLink = new IntentFilter(Intent.ACTION_VIEW);
        appLink.addCategory(Intent.CATEGORY_DEFAULT);
        appLink.addDataScheme("exampleapp");
        // The activity the applink campaign's androidAppUrl resolves to, in com.example.app.
        installActivity("com.example.app", appLink);
        // For applink, data is itself JSON, escaped inside the JSON string.
        standIn(campaign("uri", ", \"data\": \"https://example.com/dam\""),
                campaign("landing", ", \"data\": \"https://example.com/page\", \"handlerType\": \"landingPage\""),
                campaign("applink", ", \"data\": \"{\\\"androidAppUrl\\\": \\\"exampleapp://dam\\\", \\\"androidPackageName\\\": \\\"com.example.app\\\"}\", \"handlerType\": \"applink\""),
                campaign("launcher", ""),
                campaign("receiver", ", \"data\": \"https://example.com/other\""));
        server.start();
        deviceAt(DAM);
        startLibrary();
        for (String id : new String[]{"uri", "landing", "applink", "launcher", "receiver"}) {
            await(() -> notification(id) != null);
        }

        Intent opened = tap("uri");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/dam", opened.getDataString());
        opened = tap("landing");
        assertEquals(LandingPageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/page", opened.getDataString());
        opened = tap("applink");
        assertEquals("exampleapp://dam", opened.getDataString());
        assertEquals("com.example.app", opened.getPackage());
        assertEquals(app, tap("launcher").getComponent());

        // With the app's OpenNotification receiver, a tap goes to it instead.
        String openAction = PlotHelpers.qualifyWithPackageName(context(), "plot.OpenNotification");
        ComponentName receiver = new ComponentName(context(), "com.example.OpenNotificationReceiver");
        shadowOf(context().getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(context().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(openAction));
        // With the receiver present, the tap starts no activity.
        assertEquals(null, tap("receiver"));
        boolean broadcast = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The parcelled notification's message is the campaign's id, since campaign() makes
            // them equal.
            broadcast |= openAction.equals(intent.getAction())
                    && "receiver".equals(((FilterableNotification) intent.getParcelableExtra("notification")).getMessage());
        }
        assertTrue(broadcast);

        // Five taps, five opens, and five viewed events.
        assertEquals(5, count("SELECT COUNT(*) FROM notifications_opened"));
        assertEquals(5, count("SELECT COUNT(*) FROM notification_sent WHERE date_opened IS NOT NULL"));
        assertEquals(5, events("notification_viewed", ""));
    }

    @Test
    public void aTestLocationRunsAMatchThere() throws Exception {
        LibraryTestSupport.installHmsCore();
        standIn(campaign("Welcome to Dam Square", ""));
        server.start();
        deviceAt(FAR);
        startLibrary();
        target.updateLocation(location(DAM));
        await(() -> notification("Welcome to Dam Square") != null);
        // The test location is kept as a setting, as the string form of DAM.
        assertEquals(String.valueOf(DAM), setting("PLOT_TEST_LOCATION_LATITUDE"));
    }

    @Test
    public void aSyncWaitingForTheNetworkShowsTheStickyNotificationUntilClosed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.FOREGROUND_SERVICE");
        // Android creates the service when the library binds to it.
        BackgroundProcessingService service = Robolectric.setupService(BackgroundProcessingService.class);
        // Binding returns this service's binder, so the instance checked below is the one the
        // library drives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BackgroundProcessingService.class), service.onBind(null));
        // The back end's address answers nothing: the data update waits for the network.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("standin.port"), 50, InetAddress.getByName("127.0.0.1"))) {
            deviceAt(DAM);
            startLibrary();
            assertEquals("WAITING_FOR_NETWORK", setting("PLOT_SHOW_STICKY_NOTIFICATION"));
            await(() -> shadowOf(service).getLastForegroundNotification() != null);

            // Tapping the sticky notification is what closes it: the service stops itself and
            // leaves the foreground.
            shadowOf(service).getLastForegroundNotification().contentIntent.send();
            await(() -> shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }
}
