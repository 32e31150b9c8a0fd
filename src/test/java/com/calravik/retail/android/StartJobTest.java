/*
 * Robolectric tests of what happens when the process starts and the library is configured. They
 * cover which framework is chosen (the HMS ComponentProvider when the HMS Core package is
 * installed, FallbackFactory otherwise) and the unique WorkManager work it enqueues. They also
 * cover how configuration arrives: from plotconfig.json, from a config hook registered at runtime,
 * or from one declared as the manifest would. Further tests check enabling and disabling through a
 * PlotTarget, with an add-on hearing each change, and that a boot broadcast schedules alarms
 * again. The @After hook clears the process-wide statics so every test starts a fresh process.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.fallback.FallbackFactory;
import com.calravik.retail.android.internal.fallback.JobAlarmScheduler;
import com.calravik.retail.android.internal.hms.ComponentProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @After
    public void endProcess() {
        LibraryTestSupport.endProcess();
    }

    @Test
    public void processStartBuildsTheLibraryAndSchedulesItsWork() throws Exception {
        LibraryTestSupport.installHmsCore();
        LibraryTestSupport.startProcess();

        assertTrue(PlotSdk.instance.frameworkService instanceof ComponentProvider);
        WorkManager workManager = WorkManager.getInstance(context());
        // WorkManager enqueues asynchronously, so each unique name is awaited before its first
        // entry's state is checked.
        for (String name : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"}) {
            LibraryTestSupport.await(() -> !workInfos(workManager, name).isEmpty());
            assertEquals(WorkInfo.State.ENQUEUED, workInfos(workManager, name).get(0).getState());
        }
    }

    @Test
    public void aPlainDeviceGetsTheFallbackFramework() {
        LibraryTestSupport.startProcess();
        assertTrue(PlotSdk.instance.frameworkService instanceof FallbackFactory);
        // On the fallback framework, the data-update intent is handled by JobAlarmScheduler.
        assertTrue(PlotSdk.instance.intentHandlers.get("com.calravik.job.dataupdate") instanceof JobAlarmScheduler);
    }

    private static List<WorkInfo> workInfos(WorkManager workManager, String name) {
        try {
            // get() blocks on WorkManager's future; any failure becomes an assertion error.
            return workManager.getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void configurationIsStoredAndTargetEnablesAndDisables() throws Exception {
        // Registered before the process starts, so the add-on is subscribed when the library is
        // built.
        PlotAddon.register(RecordingAddon.class, context());
        LibraryTestSupport.startProcess();
        // No config hook declared: init applies plotconfig.json.
        Plot.init(context());
        LibraryTestSupport.idleDatabase();
        // One init call carrying the token from plotconfig.json, with no enabled call on first
        // init.
        assertEquals(List.of("init test-token"), RecordingAddon.calls);

        assertEquals("test-token", LibraryTestSupport.setting("PLOT_PUBLIC_KEY"));
        assertEquals("true", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());

        // A new target over the same configuration; stop and start on it flip PLOT_SERVICE_ENABLED
        // between "false" and "true".
        PlotTarget target = PlotSdk.getPlotInterface(context()).createTarget(PlotHelpers.loadConfiguration(context()));
        target.stop();
        LibraryTestSupport.idleDatabase();
        assertEquals("false", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertFalse(Plot.isEnabled());

        target.start();
        LibraryTestSupport.idleDatabase();
        assertEquals("true", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());
        // The nested add-on, subscribed once, hears each change once.
        assertEquals(List.of("init test-token", "disabled", "enabled"), RecordingAddon.calls);
    }

    /** The app's config hook: hands over plotconfig.json, then tries to call back a second time. */
    public static class AppConfigHook extends ConfigHookBroadcastReceiver {
        /**
         * Holds the IllegalStateException thrown by the second loadWithConfig call; it stays null
         * if the callback accepts a second call.
         */
        static Exception secondCall;

        @Override
        public void loadConfig(PlotConfiguration currentPlotConfiguration, LoadConfigCallback callback) {
            callback.loadWithConfig(PlotHelpers.loadConfiguration(getContext()));
            try {
                callback.loadWithConfig(currentPlotConfiguration);
            } catch (IllegalStateException e) {
                secondCall = e;
            }
        }
    }

    @Test
    public void theAppsConfigHookConfiguresTheLibraryOrHandsItToTheTest() throws Exception {
        LibraryTestSupport.startProcess();
        // The hook's action is "plot.ConfigHook" qualified with the app's package name, the same
        // string the library broadcasts.
        String action = PlotHelpers.qualifyWithPackageName(context(), "plot.ConfigHook");
        context().registerReceiver(new AppConfigHook(), new IntentFilter(action));

        // A test config hook intent carrying hook-token. The hook answers with plotconfig.json, so
        // the captured configuration holds test-token, not hook-token.
        context().sendBroadcast(ConfigHookBroadcastReceiver.createTestConfigHookIntent(context(), new PlotConfiguration("hook-token")));
        LibraryTestSupport.await(() -> ConfigHookBroadcastReceiver.configuration != null);
        assertEquals("test-token", ConfigHookBroadcastReceiver.getTestConfiguration().getPublicToken());
        assertTrue(AppConfigHook.secondCall != null);
        LibraryTestSupport.idleDatabase();
        // The test intent only captures the configuration; nothing reaches the stored settings.
        assertNull(LibraryTestSupport.setting("PLOT_PUBLIC_KEY"));

        Intent hook = new Intent(action);
        // With startPlot set, the hook's answer (test-token from plotconfig.json) is applied and
        // stored.
        hook.putExtra("startPlot", true);
        hook.putExtra("plotConfiguration", new PlotConfiguration("hook-token"));
        context().sendBroadcast(hook);
        LibraryTestSupport.await(() -> "test-token".equals(LibraryTestSupport.setting("PLOT_PUBLIC_KEY")));
    }

    /** The app's config hook, as its manifest declares it: hands back plotconfig.json under its own token. */
    public static class DeclaredConfigHook extends ConfigHookBroadcastReceiver {
        /**
         * The configuration the library passed to the hook, kept so the test can check it was
         * plotconfig.json.
         */
        static PlotConfiguration given;

        @Override
        public void loadConfig(PlotConfiguration currentPlotConfiguration, LoadConfigCallback callback) {
            given = currentPlotConfiguration;
            try {
                String json = new String(PlotHelpers.readPlotConfigBytes(getContext()), "UTF-8");
                // Rewrites the token inside plotconfig.json's JSON, so the stored key shows
                // whether the hook's answer was applied.
                callback.loadWithConfig(new PlotConfiguration(new JSONObject(json.replace("test-token", "hook-token"))));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void initHandsPlotconfigToADeclaredConfigHookAndAppliesWhatItHandsBack() throws Exception {
        LibraryTestSupport.startProcess();
        String action = PlotHelpers.qualifyWithPackageName(context(), "plot.ConfigHook");
        ActivityInfo info = new ActivityInfo();
        info.packageName = context().getPackageName();
        info.name = DeclaredConfigHook.class.getName();
        // Declares the receiver and its intent filter to the package manager, as a manifest entry
        // would, so init can find the hook. It is also registered at runtime so the broadcast is
        // delivered.
        shadowOf(context().getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(context().getPackageManager()).addIntentFilterForReceiver(new ComponentName(context(), info.name), new IntentFilter(action));
        context().registerReceiver(new DeclaredConfigHook(), new IntentFilter(action));

        Plot.init(context());
        LibraryTestSupport.await(() -> "hook-token".equals(LibraryTestSupport.setting("PLOT_PUBLIC_KEY")));
        // init handed the hook the configuration from plotconfig.json, whose token is test-token.
        assertEquals("test-token", DeclaredConfigHook.given.getPublicToken());
        LibraryTestSupport.idleDatabase();
        assertTrue(Plot.isEnabled());
    }

    @Test
    public void anEnabledLibraryRestartsMonitoringAfterBoot() throws Exception {
        LibraryTestSupport.startProcess();
        // Enables the library, so its stored state says monitoring should run after a restart.
        Plot.applyConfiguration(context(), PlotHelpers.loadConfiguration(context()), false, true);
        LibraryTestSupport.idleDatabase();

        // A reboot: the alarms are gone and the process starts again.
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        LibraryTestSupport.endProcess();
        LibraryTestSupport.startProcess();
        // The count after the fresh start is the baseline; the boot broadcast must add alarms
        // beyond it.
        int afterStart = shadowOf(alarms).getScheduledAlarms().size();

        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        LibraryTestSupport.await(() -> shadowOf(alarms).getScheduledAlarms().size() > afterStart);
    }

    /** An add-on, registered by name: it records what the library tells it. */
    static class RecordingAddon extends PlotAddon {
        /**
         * Static because the library creates the add-on from its class; it is never cleared.
         */
        static final List<String> calls = new java.util.ArrayList<>();

        @Override
        public void onInit(Context context, PlotConfiguration configuration) {
            calls.add("init " + configuration.getPublicToken());
        }

        @Override
        public void onEnabled(Context context) {
            calls.add("enabled");
        }

        @Override
        public void onDisabled(Context context) {
            calls.add("disabled");
        }
    }
}
