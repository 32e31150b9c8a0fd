/*
 * Serves contextual page requests that arrive as intents, and stores the page that a triggered
 * notification carries. handleIntent answers from the single row of the contextual page table when
 * that row is younger than the cache period. Otherwise it runs a foreground geofence match whose
 * callback answers later, or, with no geofence service set, it answers from the stored row
 * directly. Every answer goes through respondWithCachedPage, which broadcasts the page data with
 * the request id, records a sent event and releases the context created for the request.
 * recordTrigger replaces the stored row, and clearCachedPage deletes it for one region type.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.api.Observer;
import com.calravik.retail.android.internal.database.ContextualPageTable;
import com.calravik.retail.android.internal.database.BaseStore;
import com.calravik.retail.android.internal.geofence.Callback;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.model.ContextualPage;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.PlaceholderResolver;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Answers contextual page requests, using the cached page while it is recent, and records triggered contextual pages.
 */
public class ContextualPageReceiver implements IntentHandler, DatabaseMarker {
    private static final String GET_CONTEXTUAL_PAGE = "com.calravik.internal.get_contextual_page";
    private static final String GET_CONTEXTUAL_PAGE_RESPONSE = "com.calravik.internal.get_contextual_page_response";
    public final Context context;
    /**
     * Every method here casts this to ContextualPageTable, so at runtime it must be one.
     */
    public final Observer contextualPageTable;
    public final Clock clock;
    /**
     * Cache period in milliseconds; for example, 300 seconds gives 300000.
     */
    public final int cacheMillis;
    public final NotificationLookup contextRegistry;
    public final EventManager eventManager;
    /**
     * Starts as None and, being public and not final, can be assigned later; while it is None,
     * every uncached request is answered from the stored row.
     */
    public Option<GeofenceMatchService> geofenceService;

    public ContextualPageReceiver(Context context, Observer contextualPageTable, Clock clock,
                                  int cacheSeconds, NotificationLookup contextRegistry, EventManager eventManager) {
        geofenceService = None.getInstance();
        this.context = context;
        this.contextualPageTable = contextualPageTable;
        this.clock = clock;
        this.cacheMillis = cacheSeconds * 1000;
        this.contextRegistry = contextRegistry;
        this.eventManager = eventManager;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList(GET_CONTEXTUAL_PAGE);
    }

    /**
     * The request is answered from the cache when a recent page exists. Otherwise a foreground
     * geofence match runs, and its PageRequestCallback sends the answer; without the geofence
     * service, the stored page is answered at once.
     */
    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        String action = intent.getAction();
        if (GET_CONTEXTUAL_PAGE.equals(action)) {
            // The context created here is released once in respondWithCachedPage, on whichever
            // path answers the request.
            Option<PlotContext> context = this.contextRegistry.createContext(TriggerSource.TRIGGER_FOREGROUND,
                    ContextualPageReceiver.class);
            Logger.log(this.context, context, "BasicContextualPageService", "Requesting contextualPage");

            // The request id is echoed in the response so the requester can match the answer to
            // its request.
            String requestId = intent.getStringExtra("requestId");

            Option<ContextualPage> cachedPage = ((ContextualPageTable) contextualPageTable).getLatestContextualPage();
            if (cachedPage.isDefined()) {
                ContextualPage event = cachedPage.get();
                long now = new Date().getTime();
                // the cached page is reused only while its timestamp is within the cache period
                boolean cacheValid = Math.abs(event.timestamp.getTime() - now) < cacheMillis;
                // Math.abs also accepts a timestamp slightly ahead of now; with cacheMillis
                // 300000, a page stored 200000 ms ago is reused, while one stored 400000 ms ago is
                // not.
                if (cacheValid) {
                    Logger.log(this.context, context, "BasicContextualPageService", "Using cached Contextual Page");
                    respondWithCachedPage(cachedPage, requestId, context);
                    return;
                }
            }

            Logger.log(this.context, context, "BasicContextualPageService", "Contextual page not cached");

            if (geofenceService.isDefined()) {
                GeofenceMatchService service = geofenceService.get();

                Callback callback = new PageRequestCallback(this, requestId, context);

                // The trace is started and marked as foreground before the match run, so the run
                // is measured.
                service.performanceTracer.startGeofenceTrace();
                service.performanceTracer.setTrigger(PerformanceTracer.TraceTrigger.FOREGROUND);
                // The callback is wrapped in Some; the response is sent when the match run invokes
                // it, not here.
                service.doMatchRun(false, false, false, TriggerSource.TRIGGER_FOREGROUND, tracker,
                        new Some<>(callback), context);
            } else {
                // On this path the stored page is answered even if it is older than the cache
                // period, and an empty table gives an empty answer.
                Logger.log(this.context, "BasicContextualPageService", "Geofence Service unavailable");
                // Without a match run, the stored page is the answer, and the context is released.
                respondWithCachedPage(cachedPage, requestId, context);
            }
        }
    }

    /**
     * Answers with the stored page, or with an empty string when there is none, and releases the
     * context in both cases, so each request context must reach this method exactly once.
     */
    public void respondWithCachedPage(Option<ContextualPage> cachedPage, String requestId, Option<PlotContext> context) {
        Logger.log(this.context, context, "BasicContextualPageService", "Contextual page %s",
                cachedPage.isEmpty() ? "Not found" : "found");
        if (cachedPage.isDefined()) {
            // The response value is the page's data.
            sendResponse(cachedPage.get().data, requestId);
            ContextualPage contextualPage = cachedPage.get();

            // The match payload is handed to addPayload together with these three attributes
            // before the event is stored.
            HashMap<String, String> attributes = new HashMap<>(4);
            attributes.put("data", contextualPage.data);
            attributes.put("trigger", contextualPage.regionType.typeName);
            attributes.put("notification_id", contextualPage.notificationId);
            eventManager.addPayload(attributes, contextualPage.matchPayload);

            // Only a found page produces a contextualpage_sent event; an empty answer records
            // nothing.
            eventManager.addEventWithContext("contextualpage_sent", new Date(), attributes, context);
        } else {
            sendResponse("", requestId);
        }
        contextRegistry.release(context);
    }

    public void sendResponse(String data, String requestId) {
        Intent intent = new Intent(GET_CONTEXTUAL_PAGE_RESPONSE);
        // Limiting the broadcast to this app's package keeps the response away from other apps'
        // receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("value", data);
        intent.putExtra("requestId", requestId);
        context.sendBroadcast(intent);
    }

    public void recordTrigger(CampaignNotification notification, Option<PlotContext> context) {
        Date now = new Date();
        ContextualPageTable table = (ContextualPageTable) contextualPageTable;
        // Only notifications flagged as contextual pages replace the stored row, but the triggered
        // event below is recorded for every notification.
        if (notification.contextualPage) {
            // only one contextual page is kept
            table.databaseHelper.getDatabase().execSQL("DELETE FROM contextual_page");
            SQLiteStatement statement = table.databaseHelper.getDatabase()
                    .compileStatement("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)");
            // The stored data has its placeholders resolved against the region id, label,
            // properties and attributes, with a missing region id passed as an empty string; the
            // event below records the raw data instead.
            statement.bindString(1, PlaceholderResolver.resolve(notification.data, notification.regionId.getOrElse(""),
                    notification.regionLabel, notification.properties, notification.attributes));
            statement.bindString(2, notification.getRegionType().typeName);
            // The insert time, not the notification time, is what the cache check in handleIntent
            // compares against.
            statement.bindLong(3, now.getTime());
            statement.bindString(4, notification.getUniqueId());
            try {
                // Attributes are stored as JSON and later come back as the match payload of the
                // sent event.
                statement.bindString(5, BaseStore.toJsonString(notification.attributes));
            } catch (JSONException e) {
                // A JSON failure becomes an unchecked exception, so the insert does not run.
                throw new RuntimeException("Marshalling error", e);
            }
            statement.execute();
        }

        HashMap<String, String> attributes = new HashMap<>(4);
        attributes.put("data", notification.data);
        attributes.put("trigger", notification.getRegionType().typeName);
        attributes.put("notification_id", notification.getUniqueId());
        eventManager.addPayload(attributes, notification.attributes);

        eventManager.addEventWithContext("contextualpage_triggered", new Date(), attributes, context);
    }

    public void clearCachedPage(RegionType type) {
        ContextualPageTable table = (ContextualPageTable) contextualPageTable;
        Option<ContextualPage> cachedPage = table.getLatestContextualPage();
        // Deletes only when the stored page's region type equals the given one; a page from
        // another region type stays.
        if (cachedPage.isDefined() && cachedPage.get().regionType.equals(type)) {
            table.databaseHelper.getDatabase().execSQL("DELETE FROM contextual_page");
        }
    }
}
