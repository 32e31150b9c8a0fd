package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static com.calravik.retail.android.LibraryTestSupport.fix;
import static com.calravik.retail.android.LibraryTestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.standin.CampaignReply;
import com.calravik.retail.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/** The HMS framework on a device with HMS Core, driven through the HMS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HmsJobTest {
    private static final String BEACON = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * The device's start fix is the shop's point, about 600 m from Dam Square; the museum is about
     * 1.5 km from the square.
     */
    private static final String CAMPAIGNS = "[{\"id\": \"dam\", \"message\": \"Welcome to Dam Square\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100},"
            + " {\"id\": \"museum\", \"message\": \"Welcome to the museum\", \"latitude\": 52.3600, \"longitude\": 4.8852, \"radius\": 100},"
            + " {\"id\": \"shop\", \"message\": \"Welcome to the shop\", \"latitude\": 52.3680, \"longitude\": 4.8900,"
            + " \"beaconUuid\": \"" + BEACON + "\", \"beaconMajor\": 7, \"beaconMinor\": 9}]";
    private StandInServer server;

    /**
     * The stand-in serving the campaigns with the token, and the library on a device with HMS
     * Core standing 600 m from Dam Square, configured and done with its first match run.
     */
    private void start(String campaigns, String token, String configuration) throws Exception {
        Path data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, campaigns);
        // The served token can differ from the configured "test-token"; with "another-token" the
        // data update fails.
        server = new StandInServer(data, Integer.getInteger("standin.port"), token);
        server.start();
        // HMS Core is installed before the process starts, so the library starts on the HMS
        // framework.
        LibraryTestSupport.installHmsCore();
        LibraryTestSupport.startProcess();
        // The fix exists before configuration, so the first match run uses it.
        fix(52.3680, 4.8900);
        Plot.applyConfiguration(context(), new PlotConfiguration(new JSONObject("{\"publicToken\": \"test-token\", \"debug\": true, \"baseUrl\": \""
                + server.getBaseUrl() + "\"" + configuration + "}")), false, true);
        // Waits without touching the database while the reply is being applied.
        LibraryTestSupport.idleDatabase();
        // Returns only once the first match run has ended.
        LibraryTestSupport.await(() -> !PlotSdk.instance.getGeofenceMatchService().matchRunning);
        LibraryTestSupport.idleDatabase();
    }

    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        server.stop();
    }

    /** A new fix once the library's cached location (10 s) is stale. */
    private static void moveTo(double latitude, double longitude) throws InterruptedException {
        // 10.5 s of wall clock passes the 10 s cache; then the main looper runs what was posted
        // meanwhile.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        fix(latitude, longitude);
    }

    /** What the device service sends to the PendingIntent the library registered for the action. */
    private static void deliver(String action, Intent fillIn) throws Exception {
        Intent registered = new Intent(action, null, context(), PlotBroadcastHandler.class);
        // FLAG_NO_CREATE returns the library's existing PendingIntent, or null if it registered
        // none, which fails the test; the fill-in's extras are merged when the intent is sent.
        PendingIntent.getBroadcast(context(), 0, registered, PendingIntent.FLAG_NO_CREATE).send(context(), 0, fillIn);
    }

    @Test
    public void aGeofenceTransitionAndASignificantLocationChangeShowTheirCampaigns() throws Exception {
        start(CAMPAIGNS, "test-token", "");
        // Past the first minute, the next match run registers for significant location changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        moveTo(52.3731, 4.8926);
        Intent entered = new Intent();
        entered.putExtra("com.huawei.hms.location.EXTRA_GEOFENCE_CONVERSION", 1);
        entered.putStringArrayListExtra("com.huawei.hms.location.EXTRA_GEOFENCE_IDS", new ArrayList<>(List.of("dam;dam")));
        deliver("plot.GeofenceIntentHandler.geofenceTrigger", entered);
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));

        // 1.5 km on, the fused location stand-in sends the fix to the library as a change.
        LibraryTestSupport.await(() -> !PlotSdk.instance.getGeofenceMatchService().matchRunning);
        moveTo(52.3600, 4.8852);
        LibraryTestSupport.await(() -> posted("Welcome to the museum"));
    }

    @Test
    public void theConfiguredActivityTransitionsAreRequestedAndOneRunsAMatch() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
        start(CAMPAIGNS, "test-token", ", \"enableTransitionRecognition\": true, \"transitionRecognitionActivities\": [\"ENTER-STILL\", \"EXIT-VEHICLE\", \"ENTER-FLYING\"]");
        // Exactly one request, for two of the three configured activities, in this order.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Adding transition to activity detection: [EXIT-VEHICLE,ENTER-STILL]")).count());
        moveTo(52.3731, 4.8926);
        Intent still = new Intent();
        still.putExtra("com.huawei.hms.location.EXTRA_ACTIVITY_TYPES", new int[]{103});
        still.putExtra("com.huawei.hms.location.EXTRA_CONVERSION_TYPES", new int[]{0});
        deliver("INTENT_ACTIVITY_DETECTION", still);
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));
    }

    @Test
    public void aCampaignsBeaconShowsItsNotification() throws Exception {
        start(CAMPAIGNS, "test-token", "");
        UUID uuid = UUID.fromString(BEACON);
        Bundle message = new Bundle();
        // 20 bytes: 16 of UUID, then 2 for major 7 and 2 for minor 9, big-endian as ByteBuffer
        // writes them by default.
        message.putByteArray("content", ByteBuffer.allocate(20).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putShort((short) 7).putShort((short) 9).array());
        Intent found = new Intent();
        found.putParcelableArrayListExtra("com.huawei.hms.nearby.message.EXTRA_FOUND_MESSAGES", new ArrayList<>(List.of(message)));
        deliver("com.calravik.internal.BeaconIntentHandler.beaconTrigger", found);
        LibraryTestSupport.await(() -> posted("Welcome to the shop"));
    }

    /** Push Kit starting the app's messaging service with a data message or a new token. */
    private static void push(String key, String value, String token) {
        Intent intent = new Intent(context(), QuickSyncHmsMessagingService.class);
        if (key != null) {
            Bundle message = new Bundle();
            message.putString(key, value);
            intent.putExtra("com.huawei.hms.push.EXTRA_MESSAGE", message);
        }
        intent.putExtra("com.huawei.hms.push.EXTRA_TOKEN", token);
        Robolectric.buildService(QuickSyncHmsMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The back end's reply with the campaigns near the location, gzipped and Base64'd as a push carries it. */
    private static String reply(double[] location, Map<?, ?>... campaigns) throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read, so the gzip trailer is written.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(CampaignReply.build(List.of(campaigns), location, List.of(), System.currentTimeMillis()));
        }
        return Base64.getEncoder().encodeToString(gzipped.toByteArray());
    }

    @Test
    public void aPushStoresItsCampaignAndMatchesAndANewTokenResubscribes() throws Exception {
        start("[]", "test-token", "");
        ShadowLog.clear();
        // A null key sends only the new token, with no message.
        push(null, null, "new-token");
        LibraryTestSupport.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Subscribed to HMS topic: test-token_androidv2")));

        // The back end's reply with a campaign where the device stands.
        String payload = reply(new double[]{52.3680, 4.8900},
                Map.of("id", "square", "message", "Welcome to the square", "latitude", 52.3680, "longitude", 4.8900, "radius", 100));
        // A "plot" key is not acted on; only "plot_v2" posts the campaign.
        push("plot", payload, null);
        LibraryTestSupport.idleDatabase();
        assertFalse(posted("Welcome to the square"));
        push("plot_v2", payload, null);
        LibraryTestSupport.await(() -> posted("Welcome to the square"));

        // A value that is not Base64 is ignored like any other unreadable push.
        push("plot_v2", "not Base64", null);
        LibraryTestSupport.idleDatabase();
        // The bad payload is neither logged as a decoding exception nor allowed to stop anything.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable instanceof IllegalArgumentException));
    }

    /** A campaign on Dam Square or 4.5 km north (another tile), with a polygon. */
    private static Map<String, Object> polygonCampaign(String id, double latitude) {
        // A mutable copy, because Map.of is immutable and the third test puts campaignRef into it;
        // the three vertices form a triangle about 0.001° on a side.
        return new HashMap<>(Map.of("id", id, "message", id, "latitude", latitude, "longitude", 4.8926, "polygon",
                List.of(List.of(latitude, 4.8926, 0), List.of(latitude + 0.001, 4.8926, 0), List.of(latitude, 4.8936, 0))));
    }

    private static String notifications() {
        // Sorting in the subquery makes the list "a,b" regardless of insertion order; it is NULL
        // when there are no rows.
        return LibraryTestSupport.query("SELECT group_concat(geofence_id) FROM (SELECT geofence_id FROM notification ORDER BY geofence_id)");
    }

    @Test
    public void aPushReplacesItsTilesCampaignsAndOneThatCantBeStoredChangesNothing() throws Exception {
        start("[]", "test-token", "");
        // Midway between the two campaigns, so one reply covers both tiles.
        double[] between = {52.3931, 4.8926};
        push("plot_v2", reply(between, polygonCampaign("a", 52.3731), polygonCampaign("b", 52.4131)), null);
        LibraryTestSupport.await(() -> "a,b".equals(notifications()));

        // Dam Square's tile comes again with c instead of a: c's polygon takes ids after b's.
        push("plot_v2", reply(between, polygonCampaign("c", 52.3731)), null);
        LibraryTestSupport.await(() -> "b,c".equals(notifications()));
        // Three vertices each for b and c; a's polygon was removed with a.
        assertEquals("6", LibraryTestSupport.query("SELECT COUNT(*) FROM polygon"));

        // A reply whose notification refers to a campaign it doesn't hold is stored not at all.
        Map<String, Object> broken = polygonCampaign("d", 52.3731);
        // No campaign 99 is in the reply, so the reply cannot be stored.
        broken.put("campaignRef", 99);
        push("plot_v2", reply(between, broken), null);
        LibraryTestSupport.idleDatabase();
        assertEquals("b,c", notifications());
        assertEquals("6", LibraryTestSupport.query("SELECT COUNT(*) FROM polygon"));
    }

    private static WorkInfo work(String name) {
        try {
            // The first instance of the unique work; an empty list fails the test.
            return WorkManager.getInstance(context()).getWorkInfosForUniqueWork(name).get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFailedUpdateSchedulesRetriesThatBackOffAndKeepsTheFallbackUpdate() throws Exception {
        start(CAMPAIGNS, "another-token", "");
        // The retry waits for a network but, the first time, has no delay.
        assertEquals(NetworkType.CONNECTED, work("Plot-Retry-Dataupdate").getConstraints().getRequiredNetworkType());
        assertEquals(0, work("Plot-Retry-Dataupdate").getInitialDelayMillis());

        // WorkManager runs the retry past the minimum time between match runs; it fails again.
        Thread.sleep(5500);
        TestWorkerBuilder.from(context(), PlotWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putString("work-name", "Plot-Retry-Dataupdate").build()).build().doWork();
        // After the second failure, the retry is set 60 s out.
        LibraryTestSupport.await(() -> work("Plot-Retry-Dataupdate").getInitialDelayMillis() == 60000);
        assertEquals("1", LibraryTestSupport.setting("PLOT_NOTIFICATION_FAILURE_COUNT"));
        WorkInfo fallback = work("Plot-Fallback-Dataupdate");
        assertEquals(WorkInfo.State.ENQUEUED, fallback.getState());
        // 8 hours is 28,800,000 ms.
        assertEquals(8 * 3600 * 1000L, fallback.getPeriodicityInfo().getRepeatIntervalMillis());
    }
}
