package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the notifications offered to the app's notification filter and hands the ones it passed
 * back to the library, which shows them.
 */
public final class NotificationFilterUtil {

    public static boolean isNotificationFilterBroadcastReceiverIntent(Context context, Intent intent) {
        // A null action gives false, since equals(null) is false.
        return PlotHelpers.qualifyWithPackageName(context, "plot.FilterNotifications").equals(intent.getAction());
    }

    /**
     * Throws when the intent has no "notifications" extra.
     */
    public static Batch createBatch(Intent intent, Context context, Option<PlotContext> plotContext,
                                    Option<NotificationLookup> contextRegistry) {
        // Needed to read the notifications back from the extras.
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra("notifications");
        // A missing extra makes the copy throw; this is the throw documented above. The copy keeps
        // the batch separate from the intent's list.
        return new Batch(context, new ArrayList<FilterableNotification>(notifications),
                intent.getStringExtra(NotificationFilterBroadcastReceiverAsync.TEST_ID), plotContext, contextRegistry);
    }

    public static final class Batch {
        public final Context context;
        public final ArrayList<FilterableNotification> notifications;
        /**
         * Set only on intents made by createTestFilterIntent.
         */
        public final String testId;
        public final Option<PlotContext> plotContext;
        public final Option<NotificationLookup> contextRegistry;
        /**
         * Set by the first sendNotifications call and never reset.
         */
        public boolean sent;

        public Batch(Context context, ArrayList<FilterableNotification> notifications, String testId,
                     Option<PlotContext> plotContext, Option<NotificationLookup> contextRegistry) {
            this.context = context;
            this.notifications = notifications;
            this.testId = testId;
            this.plotContext = plotContext;
            this.contextRegistry = contextRegistry;
            this.sent = false;
        }

        /**
         * A copy, so the filter can change the list without touching the offered notifications.
         */
        public List<FilterableNotification> getNotifications() {
            return new ArrayList<FilterableNotification>(notifications);
        }

        /**
         * Can run only once per batch. A null list passes nothing. In a test the result is stored
         * for getTestedNotificationsForIntent instead of being shown.
         */
        public void sendNotifications(List<FilterableNotification> passed) {
            // A second call throws even if the first one passed null.
            if (sent) {
                throw new IllegalStateException("Notifications already sent");
            }
            // Set before anything is sent, so a call that fails partway still counts as the one
            // allowed call.
            sent = true;

            // Copied so that later changes to the filter's list do not alter what is shown.
            ArrayList<FilterableNotification> selected = passed == null
                    ? new ArrayList<FilterableNotification>(0) : new ArrayList<FilterableNotification>(passed);

            // A test batch returns here and never reaches PlotBroadcastHandler.
            if (testId != null) {
                synchronized (NotificationFilterBroadcastReceiverAsync.testLock) {
                    NotificationFilterBroadcastReceiverAsync.testedNotifications.put(testId, selected);
                    // Wakes every thread waiting on testLock for a test result.
                    NotificationFilterBroadcastReceiverAsync.testLock.notifyAll();
                }
                return;
            }

            Intent intent = new Intent("com.calravik.internal.showNotifications", null, context, PlotBroadcastHandler.class);
            intent.putParcelableArrayListExtra("notificationsSelected", selected);
            // The full offered list goes back alongside the passed one. getNotifications hands out
            // copies, so this list is never changed by the filter.
            intent.putParcelableArrayListExtra("notificationsAll", notifications);
            // The match's context travels back so the library can release it.
            if (contextRegistry.isDefined()) {
                contextRegistry.get().putContextId(intent, plotContext);
            }
            // The tag names the caller.
            PlotHelpers.handleBroadcastIntent("NotificationFilterUtil", context, intent);
        }
    }
}
