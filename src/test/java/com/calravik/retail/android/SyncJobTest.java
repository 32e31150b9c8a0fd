package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.CONTEXT;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private StandInServer server;
    private PlotTarget target;

    @Before
    public void start() throws Exception {
        Path data = Files.createTempFile("campaigns", ".json");
        Files.writeString(data, "[{\"id\": \"dam\", \"message\": \"Welcome to Dam Square\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100},"
                + " {\"id\": \"museum\", \"message\": \"Welcome to the museum\", \"latitude\": 52.3600, \"longitude\": 4.8852, \"radius\": 100}]");
        server = new StandInServer(data, Integer.getInteger("standin.port"), "test-token");
        server.start();
        LibraryTestSupport.startProcess();
        Plot.applyConfiguration(CONTEXT, PlotHelpers.loadConfiguration(CONTEXT), false, true);
        target = PlotSdk.getPlotInterface(CONTEXT).createTarget(PlotHelpers.loadConfiguration(CONTEXT));
        LibraryTestSupport.idleDatabase();
    }

    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        server.stop();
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
        NotificationManager manager = (NotificationManager) CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (message.equals(String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLocationInsideACampaignLoadsItAndShowsItsNotification() {
        android.location.LocationManager manager = (android.location.LocationManager) CONTEXT.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Location here = location(52.3731, 4.8926);
        here.setProvider(android.location.LocationManager.NETWORK_PROVIDER);
        shadowOf(manager).simulateLocation(here);
        target.updateLocation(here);
        LibraryTestSupport.idleDatabase();
        LibraryTestSupport.await(() -> LibraryTestSupport.setting("PLOT_NOTIFICATIONS_TIMESTAMP") != null);
        LibraryTestSupport.await(() -> posted("Welcome to Dam Square"));
        assertTrue(!posted("Welcome to the museum"));
        boolean enabled = false;
        for (java.util.Map<String, Object> event : server.getEvents()) {
            enabled |= "enable_service".equals(event.get("eventType"));
        }
        assertTrue(enabled);
    }
}
