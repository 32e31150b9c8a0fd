/*
 * Receives geotrigger broadcasts, begins the operation tracker picked by the intent's lock index,
 * and hands the rest of the work to a new background thread for each broadcast. On that thread
 * GeotriggerHandlerTask checks the intent, builds a batch from it and the SDK's context registry,
 * and calls the subclass's handleGeotriggers with the batch's geotriggers and a callback.
 * Geotriggers passed to the callback are marked handled on that batch. A non-null tracker begun in
 * onReceive is ended once: by the task's finally block if the thread starts, or by onReceive's
 * catch if an earlier step fails. Static helpers build test intents tagged with a random id and
 * wait for results stored under that id.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.bootstrap.PlotSdk;
import com.calravik.retail.android.internal.bootstrap.SharedInstance;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A {@link BroadcastReceiver} that can be used to process and filter geotriggers.
 *
 * <p>In order to register a class which extends this class, add the following to your
 * manifest:
 *
 * <pre {@code
 * <receiver android:name="my.package.name.HandleGeotriggers" android:exported="false">
 *   <intent-filter>
 *     <action android:name="my.package.name.plot.HandleGeotriggers" />
 *   </intent-filter>
 * </receiver>
 * }</pre>
 *
 * <p>{@link #handleGeotriggers} is called on a background thread. Pass the geotriggers
 * that should be handled to the {@link GeotriggerHandlerCallback}.
 */
public abstract class GeotriggerHandlerBroadcastReceiverAsync extends BroadcastReceiver {
    /**
     * Shared by every instance; each test intent draws its id from here.
     */
    public static final Random random = new Random();
    
    /**
     * Application context stored by onReceive; null until the first broadcast arrives.
     */
    public Context context = null;

    /**
     * Results for test intents, keyed by their testId extra; getTestedGeotriggersForIntent reads
     * it only while holding testLock and waits on that lock for an entry to appear.
     */
    public static final Map<String, List<Geotrigger>> testedGeotriggers = new HashMap<String, List<Geotrigger>>(0);
    public static final Object testLock = new Object();
    
    /**
     * Builds an intent carrying the package-qualified handle action, a copy of the list as the
     * geotriggers extra, and a random testId. The id is nextInt(Integer.MAX_VALUE) written in
     * decimal, so it lies between 0 and 2147483646; a draw of 42 gives the extra "42". Two intents
     * that draw the same id share one results entry.
     */
    public static Intent createTestHandlerIntent(Context context, List<Geotrigger> geotriggers) {
        String action = PlotHelpers.qualifyWithPackageName(context, "plot.HandleGeotriggers");
        Intent intent = new Intent(action);

        ArrayList<Geotrigger> trigs = new ArrayList<Geotrigger>(geotriggers.size());
        trigs.addAll(geotriggers);

        intent.putExtra("testId", Integer.toString(random.nextInt(Integer.MAX_VALUE)));
        intent.putParcelableArrayListExtra("geotriggers", trigs);
        
        return intent;
    }
    
    /**
     * Looks up results for the intent's testId up to three times, waiting up to one second on
     * testLock after each miss, then makes one final lookup, so about three seconds pass when
     * nothing is stored. wait releases the lock, so other code can store a result meanwhile, and a
     * notify on testLock ends a wait early. An interrupt returns null; an intent without testId
     * looks up the null key.
     */
    public static List<Geotrigger> getTestedGeotriggersForIntent(Intent intent) {
        synchronized (testLock) {
            for (int i = 0; i < 3; i++) {
                List<Geotrigger> geotriggers = testedGeotriggers.get(intent.getStringExtra("testId"));

                if (geotriggers != null) {
                    return geotriggers;
                }

                try {
                    testLock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            return testedGeotriggers.get(intent.getStringExtra("testId"));
        }
    }
    
    public Context getContext() {
        return context;
    }
    
    /**
     * Handed to handleGeotriggers; forwards each list to its task's batch. The subclass decides
     * when to call it, so a call can come after the tracker has already been ended.
     */
    public final class GeotriggerHandlerCallback {
        public GeotriggerHandlerTask task;

        public GeotriggerHandlerCallback(GeotriggerHandlerTask task) {
            this.task = task;
        }
        
        public final void passGeotriggers(List<Geotrigger> geotriggers) {
            task.markGeotriggersHandled(geotriggers);
        }
    }
    
    public class GeotriggerHandlerTask implements Runnable {
        public Context context;
        public OperationTracker tracker;
        public Intent intent;
        public NotificationLookup contextRegistry;
        public GeotriggerHandlerUtil.Batch batch;

        public GeotriggerHandlerTask(Context context, OperationTracker tracker, Intent intent, NotificationLookup contextRegistry) {
            this.context = context;
            this.tracker = tracker;
            this.intent = intent;
            this.contextRegistry = contextRegistry;
        }

        /**
         * Exceptions from the batch are logged here and never reach the callback's caller. batch
         * is assigned in run before handleGeotriggers is called.
         */
        public void markGeotriggersHandled(List<Geotrigger> geotriggers) {
            try {
                batch.markGeotriggersHandled(geotriggers);
            } catch (Exception e) {
                Logger.logException(context, "GeotriggerHandlerReceiverAsync",
                        "Unhandled exception in GeotriggerHandlerAsync", e);
            }
        }
        
        /**
         * The inner finally ends the tracker whether the intent is rejected, the batch fails to
         * build, or handleGeotriggers returns or throws; the outer catch then logs any exception
         * so it does not escape the thread.
         */
        @Override
        public void run() {
            try {
                try {
                    if (!GeotriggerHandlerUtil.isGeotriggerHandlerBroadcastReceiverIntent(context, intent)) {
                        // not a geotrigger intent, nothing to handle
                        intent.getAction();
                        return;
                    }

                    Plot.prepare(context);

                    Option<PlotContext> plotContextOption = contextRegistry.findContext(intent);
                    Some<NotificationLookup> contextRegistryOption = new Some(contextRegistry);
                    // Kept in a field so callback calls made after this point still reach the
                    // batch.
                    batch = GeotriggerHandlerUtil.createBatch(intent, context, plotContextOption, contextRegistryOption);
                    List<Geotrigger> geotriggers = batch.getGeotriggers();

                    GeotriggerHandlerCallback callback = new GeotriggerHandlerCallback(this);
                                    
                    handleGeotriggers(geotriggers, callback);
                } finally {
                    if (tracker != null) tracker.end("GeotriggerHandlerReceiverAsync");
                }
            } catch (Exception e) {
                Logger.logException(context, "GeotriggerHandlerReceiverAsync",
                        "Unhandled exception in GeotriggerHandlerAsync", e);
            }
        }
    }
   
    public abstract void handleGeotriggers(List<Geotrigger> geotriggers, GeotriggerHandlerCallback callback);
    
    /**
     * Runs on the broadcasting thread and only prepares and starts the task. A lockIndex that is
     * missing (default -1) or negative ends the broadcast here, with no tracker taken and no task
     * started.
     */
    @Override
    public final void onReceive(final Context context, Intent intent) {
        OperationTracker heldLock = null;
        try {
            this.context = context.getApplicationContext();

            final int lockIndex = intent.getIntExtra("lockIndex", -1);
            if (lockIndex < 0) return;

            WakeLockFactory wakeLockFactory = (WakeLockFactory) SharedInstance.getInstance(context);
            OperationTracker tracker = wakeLockFactory.getLock(lockIndex);
            // this can be null if the app was just installed
            if(tracker != null) {
                tracker.begin("GeotriggerHandlerReceiverAsync");
                heldLock = tracker;
            }

            PlotSdk.BasicInterface basicInterface = PlotSdk.getBasicInterface(context);
            // Throws when the SDK interface is missing; no task starts, and the catch below
            // releases a lock already acquired and logs it.
            Objects.requireNonNull(basicInterface);
            NotificationLookup contextRegistry = PlotSdk.instance.getContextRegistry();

            // One new thread per broadcast, so handleGeotriggers calls for separate broadcasts can
            // run at the same time. The task gets the application context and the tracker, and
            // ends the tracker itself.
            Thread thread = new Thread(new GeotriggerHandlerTask(this.context, tracker, intent, contextRegistry));
            thread.start();

        } catch (Exception exception) { // do not crash
            if (heldLock != null) {
                heldLock.end("GeotriggerHandlerReceiverAsync");
            }
            Logger.logException(context, "GeotriggerHandlerReceiverAsync", "Unhandled exception in onReceive", exception);
        }
    }
}
