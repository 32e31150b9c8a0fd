package com.calravik.retail.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotAddon;
import com.calravik.retail.android.WorkContentProvider;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A short host app, run under Robolectric: it starts the back-end stand-in and the library as
 * Android would at process start, configures and enables it from its plotconfig.json, stands on
 * Dam Square and prints what came back. Run with `mvn -B -ntp -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        // The port comes from the standin.port system property and is null when that property is
        // not set.
        StandInServer server = new StandInServer(Paths.get("example/campaigns.json"), Integer.getInteger("standin.port"), "example-token");
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions, including background, are granted before the library starts, so it
        // can read the simulated fix.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION");
        // The add-on is registered before the providers below are created, so it is in place when
        // the library starts.
        PlotAddon.register(ExampleAddon.class, app);

        // The device stands on Dam Square.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.3731);
        here.setLongitude(4.8926);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The fix is in place before the library starts, so its first location request already
        // finds the device on the square.
        shadowOf(locationManager).simulateLocation(here);

        // Process start: Android creates the providers.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // This mirrors process start: the androidx-startup provider comes first, then the
        // library's own provider.
        Robolectric.setupContentProvider(WorkContentProvider.class, app.getPackageName() + ".plot.workcontentprovider");
        // Plot.init below runs only once the provider has created the SDK instance, as after a
        // real process start.
        waitFor(() -> PlotSdk.instance != null);

        // The app's Application.onCreate starts the library from its plotconfig.json.
        Plot.init(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both a posted notification and a recorded back-end event, so the prints below
        // see the finished match.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty() && !server.getEvents().isEmpty());
        System.out.println("Library enabled: " + Plot.isEnabled());
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // The target is built from the same plotconfig.json the app started from.
        PlotTarget target = PlotSdk.getPlotInterface(app).createTarget(PlotHelpers.loadConfiguration(app));
        target.stop();
        waitFor(() -> !Plot.isEnabled());
        // Runs the main-looper work queued by stopping, such as the add-on's onDisabled, before
        // the state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Library enabled after stop: " + Plot.isEnabled());
        for (Map<String, Object> event : server.getEvents()) {
            System.out.println("Event at the back end: " + event.get("eventType"));
        }
        server.stop();
    }

    /** Lets the main looper run, with simulated time passing, until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The cap is 20000 ms of wall-clock time. When it runs out, the method returns without
        // failing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves simulated time on by 100 ms. The short real sleep lets background
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
