/*
 * Receives notification-filter broadcasts, begins the operation tracker picked by the intent's
 * lock index, and queues a NotificationFilterTask on a single shared background thread. The task
 * checks the intent, builds a batch from it and the SDK's context registry, and passes the batch's
 * notifications with a callback to the subclass's filterNotifications. Lists given to the callback
 * are sent through that batch. A non-null tracker is ended once: in the task's finally block if
 * the task was submitted, or in onReceive's catch if a step before submission failed. Static
 * helpers build test intents tagged with a random id and wait for results stored under it.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link BroadcastReceiver} that can be used to process and filter notifications.
 *
 * <p>In order to register a class which extends this class, add the following to your
 * manifest:
 *
 * <pre {@code
 * <receiver android:name="my.package.name.FilterNotifications" android:exported="false">
 *   <intent-filter>
 *     <action android:name="my.package.name.plot.FilterNotifications" />
 *   </intent-filter>
 * </receiver>
 * }</pre>
 *
 * <p>{@link #filterNotifications} is called on a background thread. Pass the notifications
 * that should be sent to the {@link NotificationFilterCallback}.
 */
public abstract class NotificationFilterBroadcastReceiverAsync extends BroadcastReceiver {
    /**
     * Extra name shared by the test intent builder and the lookup that waits for its results.
     */
    public static final String TEST_ID = "testId";
    public static final Random random = new Random();

    public Context context = null;

    /**
     * Results for test intents keyed by the TEST_ID value; getTestedNotificationsForIntent reads
     * it only while holding testLock.
     */
    public static final Map<String, List<FilterableNotification>> testedNotifications = new HashMap<String, List<FilterableNotification>>(0);
    public static final Object testLock = new Object();

    /**
     * Copies the list into an ArrayList for the notifications extra and tags the intent with a
     * random id between 0 and 2147483646, written in decimal; a draw of 7 becomes "7". Intents
     * whose ids collide map to the same results entry.
     */
    public static Intent createTestFilterIntent(Context context, List<FilterableNotification> filterables) {
        String action = PlotHelpers.qualifyWithPackageName(context, "plot.FilterNotifications");
        Intent intent = new Intent(action);

        ArrayList<FilterableNotification> notifs = new ArrayList<FilterableNotification>(filterables);

        intent.putExtra(TEST_ID, Integer.toString(random.nextInt(Integer.MAX_VALUE)));
        intent.putParcelableArrayListExtra("notifications", notifs);

        return intent;
    }

    /**
     * Makes three lookups with up to a one-second wait on testLock after each miss, then one last
     * lookup, so a result that never appears returns null after roughly three seconds. Waiting
     * releases testLock, which lets a writer holding it store the entry and notify to wake this
     * early. An interrupt returns null at once.
     */
    public static List<FilterableNotification> getTestedNotificationsForIntent(Intent intent) {
        synchronized (testLock) {
            for (int i = 0; i < 3; i++) {
                List<FilterableNotification> notifications = testedNotifications.get(intent.getStringExtra(TEST_ID));

                if (notifications != null) {
                    return notifications;
                }

                try {
                    testLock.wait(1000);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            return testedNotifications.get(intent.getStringExtra(TEST_ID));
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Given to filterNotifications; each passNotifications call goes straight to the task's batch.
     * This includes calls made after filterNotifications has returned and the tracker has been
     * ended.
     */
    public final class NotificationFilterCallback {
        public NotificationFilterTask task;

        public NotificationFilterCallback(NotificationFilterTask task) {
            this.task = task;
        }

        public final void passNotifications(List<FilterableNotification> notifications) {
            task.sendNotifications(notifications);
        }
    }

    public class NotificationFilterTask implements Runnable {
        public Context context;
        public OperationTracker tracker;
        public Intent intent;
        public NotificationLookup contextRegistry;
        public NotificationFilterUtil.Batch batch;

        public NotificationFilterTask(Context context, OperationTracker tracker, Intent intent, NotificationLookup contextRegistry) {
            this.context = context;
            this.tracker = tracker;
            this.intent = intent;
            this.contextRegistry = contextRegistry;
        }

        /**
         * Failures from the batch are logged and swallowed, so the subclass never sees them.
         * Relies on batch having been assigned in run, which happens before filterNotifications is
         * called.
         */
        public void sendNotifications(List<FilterableNotification> notifications) {
            try {
                batch.sendNotifications(notifications);
            } catch (Exception e) {
                Logger.logException(context, "NotificationFilterReceiverAsync",
                        "Unhandled exception in NotificationFilter", e);
            }
        }

        /**
         * On every path, including an intent that is not a filter intent, the inner finally ends
         * the tracker; the outer catch logs whatever was thrown, so no exception leaves run.
         */
        @Override
        public void run() {
            try {
                try {
                    if (!NotificationFilterUtil.isNotificationFilterBroadcastReceiverIntent(context, intent)) {
                        // not a notification filter intent, nothing to filter
                        intent.getAction();
                        return;
                    }

                    Plot.prepare(context);

                    Option<PlotContext> plotContextOption = contextRegistry.findContext(intent);
                    Some<NotificationLookup> contextRegistryOption = new Some<NotificationLookup>(contextRegistry);

                    // Stored in the field so the callback can still reach the batch after this
                    // method moves on.
                    batch = NotificationFilterUtil.createBatch(intent, context, plotContextOption, contextRegistryOption);

                    List<FilterableNotification> notifications = batch.getNotifications();
                    NotificationFilterCallback callback = new NotificationFilterCallback(this);
                    filterNotifications(notifications, callback);
                } finally {
                    if (tracker != null) tracker.end("NotificationFilterReceiverAsync");
                }
            } catch (Exception e) {
                Logger.logException(context, "NotificationFilterReceiverAsync",
                        "Unhandled exception in NotificationFilter", e);
            }
        }
    }

    public abstract void filterNotifications(List<FilterableNotification> notifications, NotificationFilterCallback callback);

    /**
     * One static worker thread serves all instances. Queued tasks run one at a time in submission
     * order, so a slow filterNotifications delays every later broadcast.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Does only setup on the broadcasting thread. A missing or negative lockIndex returns at once
     * without touching a tracker or queueing work. getLock may return null; the task is still
     * queued and then has no tracker to end.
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
                tracker.begin("NotificationFilterReceiverAsync");
                heldLock = tracker;
            }

            PlotSdk.BasicInterface basicInterface = PlotSdk.getBasicInterface(context);
            // Throws when the SDK interface is missing; no task is submitted, and the catch
            // releases a lock already acquired and logs it.
            Objects.requireNonNull(basicInterface);
            NotificationLookup contextRegistry = PlotSdk.instance.getContextRegistry();

            // From here the task owns the tracker, and ending it falls to the task's finally. The
            // catch below ends it only if submission itself throws.
            executor.submit(new NotificationFilterTask(this.context, tracker, intent, contextRegistry));

        } catch (Exception exception) { // do not crash
            if (heldLock != null) {
                heldLock.end("NotificationFilterReceiverAsync");
            }
            Logger.logException(context, "NotificationFilterReceiverAsync",
                    "Unhandled exception in onReceive",
                    exception);
        }
    }
}
