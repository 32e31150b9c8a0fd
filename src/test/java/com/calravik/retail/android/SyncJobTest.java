/*
 * End-to-end Robolectric tests of syncing against a local StandInServer. start writes four
 * campaigns to a temporary JSON file, starts the server with the token it will accept and starts
 * the configured library. Tests give the device a network fix and pass the same fix to the target.
 * They then check posted notifications, stored settings and database rows, and which events the
 * server received. Covered cases are loading campaigns near a location, uploading queued events in
 * batches, reset, and a refused token that keeps events and backs off.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private StandInServer server;
    private PlotTarget target;
    private Path data;

    /** Starts the stand-in with the given token (the library sends "test-token") and the library, configured. */
    private void start(String token) throws Exception {
        // Each campaign has a 100 m radius. Dam Square and the museum are about 1.5 km apart;
        // Noord is about 5.6 km north; Utrecht is far outside either.
        data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, "[{\"id\": \"dam\", \"message\": \"Welcome to Dam Square\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"museum\", \"message\": \"Welcome to the museum\", \"latitude\": 52.3600, \"longitude\": 4.8852, \"radius\": 100},"
                + " {\"id\": \"noord\", \"message\": \"Welcome to Noord\", \"latitude\": 52.4231, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"utrecht\", \"message\": \"Welcome to Utrecht\", \"latitude\": 52.0907, \"longitude\": 5.1214, \"radius\": 100}]");
        // The port comes from the "standin.port" system property; the token is the only one the
        // server accepts.
        server = new StandInServer(data, Integer.getInteger("standin.port"), token);
        server.start();
        target = LibraryTestSupport.startConfigured();
    }

    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        // Null when start never ran or failed before the server was created.
        if (server != null) {
            server.stop();
        }
    }


    private void arriveAtDamSquare() {
        arriveAt(52.3731, 4.8926);
    }

    /** The device's network fix, also given as the test location. */
    private void arriveAt(double latitude, double longitude) {
        // The target gets the same fix that LocationManager now reports.
        target.updateLocation(LibraryTestSupport.fix(latitude, longitude));
        LibraryTestSupport.idleDatabase();
    }

    @Test
    public void aLocationInsideACampaignLoadsItAndShowsItsNotification() throws Exception {
        start("test-token");
        arriveAtDamSquare();
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));
        // The campaigns within 5 km came back; the ones in Noord and Utrecht did not.
        assertEquals("2", LibraryTestSupport.query("SELECT COUNT(DISTINCT campaignid) FROM notification"));
        assertTrue(!posted("Welcome to the museum"));
        assertEquals("52.3731", LibraryTestSupport.setting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE"));
        // Exactly one enable_service event has reached the server.
        assertEquals(1, eventsAtServer("enable_service"));

        // 5.6 km north, once the minimum interval between updates is over, Noord's campaigns load.
        target.setInterval(0);
        // The library reuses a location for 10 s.
        Thread.sleep(10500);
        arriveAt(52.4231, 4.8926);
        LibraryTestSupport.await(() -> posted("Welcome to Noord"));
        assertEquals("52.4231", LibraryTestSupport.setting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE"));
    }

    private void logEvents(int count) {
        for (int i = 0; i < count; i++) {
            // Each call queues one event; idleDatabase below waits until all are written.
            target.logEvent("visit", None.<Integer>getInstance(), None.<Integer>getInstance(), null, null, null, null,
                    false, false, null, None.<Boolean>getInstance(), None.<Boolean>getInstance());
        }
        LibraryTestSupport.idleDatabase();
    }

    private int eventsAtServer(String type) {
        int count = 0;
        for (java.util.Map<String, Object> event : server.getEvents()) {
            // Counts the server's received events whose eventType matches.
            count += type.equals(event.get("eventType")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void queuedEventsGoUpInBatchesOfAtMostAHundredAndLeaveTheTable() throws Exception {
        start("test-token");
        logEvents(150);
        arriveAtDamSquare();
        // 150 events with a batch limit of 100 need at least two uploads, for example 100 and 50.
        LibraryTestSupport.await(() -> eventsAtServer("attribution") == 150);
        // Uploaded events are deleted from the local table, so the count falls to "0".
        LibraryTestSupport.await(() -> "0".equals(LibraryTestSupport.query("SELECT COUNT(*) FROM events WHERE type = ?", "attribution")));
        assertTrue(server.getBatchSizes().size() > 1);
        for (int size : server.getBatchSizes()) {
            assertTrue(size <= 100);
        }
    }

    @Test
    public void resetSendsTheEventsClearsTheAccountAndSyncsAfresh() throws Exception {
        start("test-token");
        arriveAtDamSquare();
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));
        String deviceId = LibraryTestSupport.setting("PLOT_DEVICE_ID");
        // The last sync time before reset; a later value proves a new sync ran.
        long synced = Long.parseLong(LibraryTestSupport.setting("PLOT_NOTIFICATIONS_TIMESTAMP"));
        logEvents(1);

        target.reset();
        // The queued event goes up through storeEvents, with no location; the shown notification
        // goes, and a new sync follows under a new device id.
        LibraryTestSupport.await(() -> eventsAtServer("attribution") == 1);
        LibraryTestSupport.await(() -> !posted("Welcome to Dam Square"));
        LibraryTestSupport.await(() -> {
            String timestamp = LibraryTestSupport.setting("PLOT_NOTIFICATIONS_TIMESTAMP");
            return timestamp != null && Long.parseLong(timestamp) > synced;
        });
        // Reset replaces the device id as well.
        assertTrue(!deviceId.equals(LibraryTestSupport.setting("PLOT_DEVICE_ID")));
    }

    @Test
    public void aRefusedTokenKeepsTheEventsAndBacksOff() throws Exception {
        // The server expects another-token but the library sends test-token, so every request is
        // refused.
        start("another-token");
        arriveAtDamSquare();
        // A stored minimum update interval shows the library backed off after the refusal.
        LibraryTestSupport.await(() -> LibraryTestSupport.setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL") != null);
        // The refusal is logged as error events, and the enable_service event is kept rather than
        // dropped. No location is stored, and the server recorded nothing.
        assertTrue(Integer.parseInt(LibraryTestSupport.query("SELECT COUNT(*) FROM events WHERE type = ?", "error")) > 0);
        assertEquals("1", LibraryTestSupport.query("SELECT COUNT(*) FROM events WHERE type = ?", "enable_service"));
        assertNull(LibraryTestSupport.setting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE"));
        assertTrue(server.getEvents().isEmpty());

        // With the token accepted again, the next run sends the kept events.
        server.stop();
        // Same port and campaign file, now accepting the library's token.
        server = new StandInServer(data, Integer.getInteger("standin.port"), "test-token");
        server.start();
        target.setInterval(0);
        arriveAtDamSquare();
        LibraryTestSupport.await(() -> eventsAtServer("enable_service") == 1 && eventsAtServer("error") > 0);
    }
}
