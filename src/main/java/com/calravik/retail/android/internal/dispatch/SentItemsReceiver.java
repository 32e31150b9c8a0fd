/*
 * Answers internal intents that list or clear notification records. Listing sent notifications or
 * geotriggers reads the matching table in date_sent order and turns each row into a parcelable.
 * The list is then broadcast to this app under the matching response action; clearing empties the
 * table and sends no response. The nearest-notification request is asynchronous: it begins an
 * operation on the tracker and hands off to NearestNotificationsHandler through a location
 * request. appendResults uses the factories held here to turn notifications into geotriggers or
 * filterable notifications.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotificationFactory;
import com.calravik.retail.android.GeotriggerFactory;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Cache;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.CursorWrapper;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.database.SentStore;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.support.Storage;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Handles internal intents that list nearby notifications and list or clear sent notifications and geotriggers.
 */
public class SentItemsReceiver implements IntentHandler {
    /**
     * These five actions are the ones getActions reports and handleIntent dispatches on.
     */
    private static final String LIST_NEAREST_NOTIFICATIONS = "com.calravik.internal.list_nearest_notifications";
    private static final String LIST_SENT_NOTIFICATIONS = "com.calravik.internal.list_sent_notifications";
    private static final String LIST_SENT_NOTIFICATIONS_RESPONSE = "com.calravik.internal.list_sent_notifications_response";
    private static final String LIST_SENT_GEOTRIGGERS = "com.calravik.internal.list_sent_geotriggers";
    private static final String LIST_SENT_GEOTRIGGERS_RESPONSE = "com.calravik.internal.list_sent_geotriggers_response";
    private static final String CLEAR_SENT_NOTIFICATIONS = "com.calravik.internal.clear_sent_notifications";
    private static final String CLEAR_SENT_GEOTRIGGERS = "com.calravik.internal.clear_sent_geotriggers";

    public final Context context;
    public final NotificationStore notificationStore;
    public final Formatter settings;
    /**
     * Cast to FilterableNotificationFactory in appendResults.
     */
    public final Settings filterableNotificationFactory;
    /**
     * Cast to GeotriggerFactory in appendResults.
     */
    public final Storage geotriggerFactory;
    /**
     * Cast to SentStore for the queries and the clears.
     */
    public final Cache sentStore;
    public final LocationRequester locationRequester;
    public final Emitter regionStore;

    public SentItemsReceiver(Context context, NotificationStore notificationStore, Formatter settings, Settings filterableNotificationFactory, Storage geotriggerFactory, Cache sentStore, LocationRequester locationRequester, Emitter regionStore, Lockable wakeLockFactory) {
        this.context = context;
        this.notificationStore = notificationStore;
        this.settings = settings;
        this.filterableNotificationFactory = filterableNotificationFactory;
        this.geotriggerFactory = geotriggerFactory;
        this.sentStore = sentStore;
        this.locationRequester = locationRequester;
        this.regionStore = regionStore;
    }

    /**
     * Converts each notification into a geotrigger or a filterable notification and adds it to the output.
     */
    public static void appendResults(SentItemsReceiver receiver, Collection notifications, Collection output,
                                            int smallIcon, int accentColor) {
        // The output keeps the input's iteration order, one result per notification.
        for (CampaignNotification notification : (Collection<CampaignNotification>) notifications) {
            // The geotrigger flag picks the factory; only filterable notifications take the icon
            // and accent color, and both factories get null as their second argument.
            output.add(notification.geotrigger
                    ? ((GeotriggerFactory) receiver.geotriggerFactory).create(notification, null)
                    : ((FilterableNotificationFactory) receiver.filterableNotificationFactory).create(notification, null, smallIcon, accentColor));
        }
    }

    @Override
    public Collection<String> getActions() {
        String[] actions = {
                LIST_NEAREST_NOTIFICATIONS,
                LIST_SENT_NOTIFICATIONS,
                LIST_SENT_GEOTRIGGERS,
                CLEAR_SENT_NOTIFICATIONS,
                CLEAR_SENT_GEOTRIGGERS
        };
        return Arrays.asList(actions);
    }

    @Override
    public void handleIntent(final Intent intent, OperationTracker tracker) {
        String action = intent.getAction();
        // The nearest-notification listing is asynchronous. The tracker is marked before the
        // location request so the operation stays tracked until NearestNotificationsHandler runs.
        if (LIST_NEAREST_NOTIFICATIONS.equals(action)) {
            tracker.begin("BasicTriggerInformation");
            // None is passed as the context, so no context is created for this request.
            locationRequester.requestLocation(new NearestNotificationsHandler(this, tracker), None.getInstance());
        } else if (LIST_SENT_NOTIFICATIONS.equals(action)) {
            ArrayList notifications;
            SQLiteDatabase db = ((SentStore) sentStore).dbHelper.getDatabase();
            try {
                Cursor cursor = db.query("notification_sent",
                        SentStore.notificationColumns,
                        null,
                        null,
                        null,
                        null,
                        "date_sent");
                try {
                    CursorWrapper cursorWrapper = new CursorWrapper(SentStore.notificationColumns, cursor);
                    notifications = cursorWrapper.mapRows(new SentStore.NotificationReader());
                } finally {
                    // The cursor is closed even when mapping a row throws.
                    cursor.close();
                }
            } catch (Exception e) {
                // Query or mapping failures still lead to a broadcast, of an empty list, so the
                // requester always gets an answer.
                notifications = new ArrayList<>(0);
                e.getMessage();
            }
            broadcastList(notifications, LIST_SENT_NOTIFICATIONS_RESPONSE);
        } else if (LIST_SENT_GEOTRIGGERS.equals(action)) {
            ArrayList geotriggers;
            SQLiteDatabase db = ((SentStore) sentStore).dbHelper.getDatabase();
            try {
                Cursor cursor = db.query("geotrigger_sent",
                        SentStore.geotriggerColumns,
                        null,
                        null,
                        null,
                        null,
                        "date_sent");
                try {
                    CursorWrapper cursorWrapper = new CursorWrapper(SentStore.geotriggerColumns, cursor);
                    geotriggers = cursorWrapper.mapRows(new SentStore.GeotriggerReader());
                } finally {
                    cursor.close();
                }
            } catch (Exception e) {
                geotriggers = new ArrayList<>(0);
                e.getMessage();
            }
            // Same flow as for sent notifications, using the geotrigger table, columns and reader.
            broadcastList(geotriggers, LIST_SENT_GEOTRIGGERS_RESPONSE);
        } else if (CLEAR_SENT_NOTIFICATIONS.equals(action)) {
            ((SentStore) sentStore).clearTable("notification_sent");
        } else if (CLEAR_SENT_GEOTRIGGERS.equals(action)) {
            ((SentStore) sentStore).clearTable("geotrigger_sent");
        }
    }

    /**
     * The list goes in the value extra, and the broadcast is limited to this app's package, so
     * only its own receivers see it.
     */
    public final void broadcastList(ArrayList<? extends Parcelable> list, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putParcelableArrayListExtra("value", list);
        context.sendBroadcast(intent);
    }
}
