/*
 * Robolectric tests of the library's debugging tools: a console fragment that renders the latest
 * match run in a WebView and reloads on a pull-to-refresh, a gzipped debug log shared through a
 * FileProvider, a status probe answered to a named receiver class, and the manifest integration
 * check. Each test starts the library through LibraryTestSupport. After every test, stop ends that
 * process and the StandInServer, so tests share no running state.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calravik.retail.android.internal.bootstrap.IntegrationChecker;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsJobTest {
    /**
     * Only the console test starts a server; the other tests leave this null, which stop checks
     * for.
     */
    private StandInServer server;

    /**
     * JUnit runs this after every test, including one that fails.
     */
    @After
    public void stop() {
        LibraryTestSupport.endProcess();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Reads the HTML last passed to loadDataWithBaseURL, so each call sees the most recent render.
     */
    private static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theConsoleShowsTheLastMatchRunAndReloadsOnAPull() throws Exception {
        Path data = Files.createTempFile("campaigns", ".json");
        // One campaign with a 100 m radius centred on the same coordinates as the fix below, so
        // the fix lies inside its geofence.
        Files.writeString(data, "[{\"id\": \"dam\", \"message\": \"Welcome to Dam Square\", \"latitude\": 52.3731, \"longitude\": 4.8926, \"radius\": 100}]");
        // The server serves the JSON file on the port given by the standin.port system property
        // and uses the token test-token.
        server = new StandInServer(data, Integer.getInteger("standin.port"), "test-token");
        server.start();
        PlotTarget target = LibraryTestSupport.startConfigured();
        target.updateLocation(LibraryTestSupport.fix(52.3731, 4.8926));
        // Waits for exactly one notification_status row with is_latest_match_run = 0 before the
        // console is opened.
        LibraryTestSupport.await(() -> "1".equals(LibraryTestSupport.query("SELECT COUNT(*) FROM notification_status WHERE is_latest_match_run = 0")));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist for the findViewById
        // calls that follow.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.newInstance()).commitNow();
        WebView webView = activity.findViewById(R.id.plot_console_web_view);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The first load is finished when the spinner stops refreshing; the page is checked only
        // after that.
        LibraryTestSupport.await(() -> !swipe.isRefreshing());
        assertTrue(page(webView).contains("<th colspan=\"2\">Welcome to Dam Square</th>"));
        assertTrue(page(webView).contains("52.3731,4.8926"));
        // The time after the label must have the form HH:MM:SS.
        assertTrue(page(webView).matches("(?s).*Last Geofence check:</div>\\s*<div class=\"column\">\\d\\d:\\d\\d:\\d\\d .*"));
        // The status keeps the campaign's range and finds the notification sent there.
        assertTrue(page(webView).contains("<th>Distance to edge:</th>\n      <td>100m (inside)</td>"));
        assertTrue(page(webView).matches("(?s).*<th>Last received:</th>\\s*<td>\\d\\d:\\d\\d:\\d\\d</td>.*"));

        // Blanks the page, so the final wait can pass only after the pull has rendered the content
        // again.
        webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        long now = SystemClock.uptimeMillis();
        // Seven move events drag from y=10 down to y=60, 160, ... 660, and the ACTION_UP at 660
        // releases the pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 60; y <= 660; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 660, 0));
        // The spinner's animation ends in a draw pass, which Robolectric does not run.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) {
                // onAnimationEnd is protected in View, so reflection with setAccessible calls it
                // on each child that still has an animation.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(swipe.getChildAt(i));
            }
        }
        // Passes once the reloaded page shows the campaign again and the spinner has stopped.
        LibraryTestSupport.await(() -> page(webView).contains("Welcome to Dam Square") && !swipe.isRefreshing());
    }

    @Test
    public void theDebugLogIsSharedGzippedThroughTheLibrarysProvider() throws Exception {
        // After flush and idleDatabase, the next started activity is expected to be the
        // ACTION_SEND share of the log.
        LibraryTestSupport.startConfigured().flush();
        LibraryTestSupport.idleDatabase();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points at the gzip path under the debuglogprovider authority.
        assertEquals("content://com.calravik.retail.android.plot.debuglogprovider/gzip/plotdebug.log.gz", log.toString());

        // Android creates the provider the manifest declares for the authority.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(context().getPackageManager().resolveContentProvider(log.getAuthority(), PackageManager.GET_META_DATA));
        // The provider serves the archive in the cache folder.
        File archive = new File(context().getCacheDir(), "plotdebug.log.gz");
        // Querying the URI checks that the provider reports the archive's byte length in
        // OpenableColumns.SIZE.
        try (Cursor row = context().getContentResolver().query(log, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(archive.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        String text;
        // The archive is gzip, so its text is read back through GZIPInputStream and decoded as
        // UTF-8.
        try (InputStream in = new GZIPInputStream(new FileInputStream(archive))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text.contains("Plot debug log - Phone information:"));
        assertTrue(text.contains(" DEBUG "));

        // The detailed log is off in this library: a toast says so.
        context().sendBroadcast(new Intent("com.calravik.sendlog_detailed", null, context(), PlotBroadcastHandler.class));
        LibraryTestSupport.await(() -> "No log file is available.".equals(ShadowToast.getTextOfLatestToast()));
        // The detailed-log request must start no share activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theStatusProbeAnswersTheNamedReceiver() {
        LibraryTestSupport.startConfigured();
        // replyToClass names the component that the status reply is addressed to.
        Intent probe = new Intent("plot.internal.get_status", null, context(), PlotBroadcastHandler.class);
        probe.putExtra("replyToClass", "com.example.StatusReceiver");
        context().sendBroadcast(probe);
        // reply returns null until the response broadcast has been recorded, so await polls it.
        LibraryTestSupport.await(() -> reply() != null);
        assertEquals(new ComponentName(context(), "com.example.StatusReceiver"), reply().getComponent());
        assertEquals("OK", reply().getStringExtra("status"));
    }

    private static Intent reply() {
        // Scans every broadcast recorded by the application and returns the first with the
        // response action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("plot.internal.get_status_response".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theIntegrationCheckPassesTheLibrarysManifestAndNamesAMissingPart() throws Exception {
        // A passing check shows no toast, so a null latest toast means no error was found.
        new IntegrationChecker(context(), true).validate();
        assertNull(ShadowToast.getTextOfLatestToast());

        // An app that declares no services passes the service check too.
        PackageManager packages = context().getPackageManager();
        // Removes every service that the package registers, then runs the check again.
        for (ServiceInfo service : packages.getPackageInfo(context().getPackageName(), PackageManager.GET_SERVICES).services) {
            shadowOf(packages).removeService(new ComponentName(service.packageName, service.name));
        }
        new IntegrationChecker(context(), true).validate();
        assertNull(ShadowToast.getTextOfLatestToast());

        // After LandingPageActivity is removed, validate reports it in a toast that names the
        // activity.
        shadowOf(context().getPackageManager()).removeActivity(new ComponentName(context(), LandingPageActivity.class));
        new IntegrationChecker(context(), true).validate();
        assertEquals("Plot integration error:\nActivity com.calravik.retail.android.LandingPageActivity isn't registered in manifest",
                ShadowToast.getTextOfLatestToast());
    }
}
