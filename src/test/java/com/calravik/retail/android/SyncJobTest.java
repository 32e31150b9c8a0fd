package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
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

    /** Starts the stand-in with the given token (the library sends "test-token") and the library, configured. */
    private void start(String token) throws Exception {
        Path data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, "[{\"id\": \"dam\", \"message\": \"Welcome to Dam Square\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"museum\", \"message\": \"Welcome to the museum\", \"latitude\": 52.3600, \"longitude\": 4.8852, \"radius\": 100},"
                + " {\"id\": \"utrecht\", \"message\": \"Welcome to Utrecht\", \"latitude\": 52.0907, \"longitude\": 5.1214, \"radius\": 100}]");
        server = new StandInServer(data, Integer.getInteger("standin.port"), token);
        server.start();
        LibraryTestSupport.startProcess();
        Plot.applyConfiguration(context(), PlotHelpers.loadConfiguration(context()), false, true);
        target = PlotSdk.getPlotInterface(context()).createTarget(PlotHelpers.loadConfiguration(context()));
        LibraryTestSupport.idleDatabase();
    }

    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        if (server != null) {
            server.stop();
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static boolean posted(String message) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (message.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    private void arriveAtDamSquare() {
        android.location.LocationManager manager = (android.location.LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Location here = location(52.3731, 4.8926);
        here.setProvider(android.location.LocationManager.NETWORK_PROVIDER);
        shadowOf(manager).simulateLocation(here);
        target.updateLocation(here);
        LibraryTestSupport.idleDatabase();
    }

    @Test
    public void aLocationInsideACampaignLoadsItAndShowsItsNotification() throws Exception {
        start("test-token");
        arriveAtDamSquare();
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));
        // The two campaigns within 5 km came back; the one in Utrecht did not.
        assertEquals("2", LibraryTestSupport.query("SELECT COUNT(DISTINCT campaignid) FROM notification"));
        assertTrue(!posted("Welcome to the museum"));
        boolean enabled = false;
        for (java.util.Map<String, Object> event : server.getEvents()) {
            enabled |= "enable_service".equals(event.get("eventType"));
        }
        assertTrue(enabled);
    }

    @Test
    public void aRefusedTokenKeepsTheEventsAndBacksOff() throws Exception {
        start("another-token");
        arriveAtDamSquare();
        LibraryTestSupport.await(() -> LibraryTestSupport.setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL") != null);
        assertTrue(Integer.parseInt(LibraryTestSupport.query("SELECT COUNT(*) FROM events WHERE type = ?", "error")) > 0);
        assertEquals("1", LibraryTestSupport.query("SELECT COUNT(*) FROM events WHERE type = ?", "enable_service"));
        assertNull(LibraryTestSupport.setting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE"));
        assertTrue(server.getEvents().isEmpty());
    }
}
