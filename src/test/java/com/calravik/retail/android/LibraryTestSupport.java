/*
 * Test helpers that stand in for the host app's process lifecycle and wait on the library's
 * threads under Robolectric. startProcess grants location permissions, creates the two content
 * providers and waits until PlotSdk is built. endProcess quits the database thread and clears
 * every static the library keeps, so the next test starts from nothing. idleDatabase, query and
 * setting all enqueue marker or read work on the same DatabaseThreadRunner, so each sees the
 * effects of work queued before it. await is the shared polling loop: it advances simulated time
 * on the main looper while it waits in real time.
 */
package com.calravik.retail.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.startup.InitializationProvider;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotServicesProvider;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.bootstrap.SharedInstance;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.DatabaseThreadRunner;
import com.calravik.retail.android.internal.dispatch.DatabaseWork;
import com.calravik.retail.android.internal.platform.NetworkStateMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the host does at process start, and ways to wait for the library's threads.
 */
final class LibraryTestSupport {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private LibraryTestSupport() {
    }

    /** Forgets the process-wide state, as a new process would. */
    static void endProcess() {
        // Quits the database thread's looper before dropping PlotSdk.instance, so the old thread
        // doesn't keep running beside the one the next startProcess builds.
        if (PlotSdk.instance != null && PlotSdk.instance.databaseThread != null) {
            DatabaseThreadRunner runner = (DatabaseThreadRunner) PlotSdk.instance.databaseThread;
            if (runner.thread != null) {
                runner.thread.quit();
            }
        }
        PlotSdk.instance = null;
        PlotSdk.basicInterface = null;
        PlotSdk.plotInterface = null;
        PlotServicesProvider.registry = null;
        SharedInstance.instance = null;
        NetworkStateMonitor.instance = null;
        ConfigHookBroadcastReceiver.configuration = null;
        PlotAddon.subscribed.clear();
        // Reopens the deferred target to accept calls and drops calls queued by the previous test.
        Plot.deferredTarget.target = null;
        Plot.deferredTarget.accepting = true;
        Plot.deferredTarget.pendingCalls.clear();
    }

    /** Installs HMS Core, so that the library picks the HMS framework. */
    static void installHmsCore() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.hwid";
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** Creates the providers, as Android does at process start. */
    static void startProcess() {
        // Granted before the providers are created, so the library sees location access from its
        // first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.calravik.retail.android.androidx-startup");
        Robolectric.setupContentProvider(WorkContentProvider.class, "com.calravik.retail.android.plot.workcontentprovider");
        // Provider startup finishes off the main thread, so this polls until both statics are set
        // before touching the database thread.
        await(() -> PlotSdk.instance != null && PlotSdk.basicInterface != null);
        idleDatabase();
    }

    /** Starts the process and applies plotconfig.json, which enables the library; returns the app's target. */
    static PlotTarget startConfigured() {
        startProcess();
        // Applies the same plotconfig.json that createTarget is then given, so the returned target
        // matches the stored configuration.
        Plot.applyConfiguration(context(), PlotHelpers.loadConfiguration(context()), false, true);
        PlotTarget target = PlotSdk.getPlotInterface(context()).createTarget(PlotHelpers.loadConfiguration(context()));
        idleDatabase();
        return target;
    }

    /** Waits until the work queued on the library's database thread so far has run. */
    static void idleDatabase() {
        // Three rounds, because work run in one round can queue more work, including through the
        // main looper. A marker enqueued in a later round runs after that follow-on work.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            ((DatabaseThreadRunner) PlotSdk.instance.databaseThread).enqueue(new DatabaseWork() {
                @Override
                public void execute() {
                    done.countDown();
                }
            });
            // Idles the main looper between short waits, so main-thread work posted meanwhile
            // still runs while the marker is pending.
            while (done.getCount() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    done.await(10, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs anything the last database work posted to the main looper before the next
            // round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Fails after 20 s of real time. Each pass advances the main looper by 100 ms and sleeps at
     * least 10 ms, so at most about 2000 passes, or roughly 200 s of simulated time.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Simulated time passes while the test waits, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first column of the query's first row, read on the library's database thread. */
    static String query(String sql, String... args) {
        // One-element array so the database-thread callback can hand its result back to the
        // caller.
        String[] value = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        ((DatabaseThreadRunner) PlotSdk.instance.databaseThread).enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                try (Cursor cursor = PlotSdk.instance.databaseHelper.getDatabase().rawQuery(sql, args)) {
                    // Yields null when the query returns no rows.
                    value[0] = cursor.moveToFirst() ? cursor.getString(0) : null;
                }
                done.countDown();
            }
        });
        // Uses await rather than a bare latch wait, so the main looper keeps moving while the read
        // is queued.
        await(() -> done.getCount() == 0);
        return value[0];
    }

    /**
     * Reads a stored setting on the database thread, ordered after work queued earlier;
     * getOrElse(null) makes a missing key come back as null.
     */
    static String setting(String key) {
        String[] value = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        ((DatabaseThreadRunner) PlotSdk.instance.databaseThread).enqueue(new DatabaseWork() {
            @Override
            public void execute() {
                value[0] = ((SettingsRepository) PlotSdk.instance.plotPreferences).getString(key).getOrElse(null);
                done.countDown();
            }
        });
        await(() -> done.getCount() == 0);
        return value[0];
    }

    /** Whether a notification with this text is showing. */
    static boolean posted(String message) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so such a notification matches only
            // the message "null".
            if (message.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /** The device's network fix, given to LocationManager. */
    static Location fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled, or LocationManager won't deliver the simulated
        // fix.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        // Stamped with both the wall clock and elapsed realtime, so the fix reads as current to
        // code that checks either.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(here);
        return here;
    }
}
