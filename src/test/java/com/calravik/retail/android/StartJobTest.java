package com.calravik.retail.android;

import static com.calravik.retail.android.LibraryTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.PlotTarget;
import com.calravik.retail.android.internal.fallback.FallbackFactory;
import com.calravik.retail.android.internal.fallback.JobAlarmScheduler;
import com.calravik.retail.android.internal.hms.ComponentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        for (String name : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"}) {
            LibraryTestSupport.await(() -> !workInfos(workManager, name).isEmpty());
            assertEquals(WorkInfo.State.ENQUEUED, workInfos(workManager, name).get(0).getState());
        }
    }

    @Test
    public void aPlainDeviceGetsTheFallbackFramework() {
        LibraryTestSupport.startProcess();
        assertTrue(PlotSdk.instance.frameworkService instanceof FallbackFactory);
        assertTrue(PlotSdk.instance.modulesByToken.get("com.calravik.job.dataupdate") instanceof JobAlarmScheduler);
    }

    private static List<WorkInfo> workInfos(WorkManager workManager, String name) {
        try {
            return workManager.getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void configurationIsStoredAndTargetEnablesAndDisables() throws Exception {
        LibraryTestSupport.startProcess();
        Plot.applyConfiguration(context(), PlotHelpers.loadConfiguration(context()), false, true);
        LibraryTestSupport.idleDatabase();

        assertEquals("test-token", LibraryTestSupport.setting("PLOT_PUBLIC_KEY"));
        assertEquals("true", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());

        PlotTarget target = PlotSdk.getPlotInterface(context()).createTarget(PlotHelpers.loadConfiguration(context()));
        target.stop();
        LibraryTestSupport.idleDatabase();
        assertEquals("false", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertFalse(Plot.isEnabled());

        target.start();
        LibraryTestSupport.idleDatabase();
        assertEquals("true", LibraryTestSupport.setting("PLOT_SERVICE_ENABLED"));
        assertTrue(Plot.isEnabled());
    }
}
