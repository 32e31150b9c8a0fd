/*
 * Uploads event sets to the backend as authenticated POST requests in two forms:
 * storeEventsAndLoadNotifications also sends location, device conditions and capabilities and
 * expects a PushMessage back, while storeEvents sends only events and checks a success flag in the
 * reply. Both append a path to baseUrl, convert events through toEventPayloads, send the token as
 * the password, and post the request task to a Handler on the main Looper. Results reach the hook
 * as a NotificationUpdater: updates via onDataUpdate or an EventClearTask, failures via
 * onEventsFailed, onSendFailed or a FailedSendTask. A missing token skips the network.
 */
package com.calravik.retail.android.internal.http;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Hooks;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.dispatch.BasicNotificationService.NotificationUpdater;
import com.calravik.retail.android.internal.dispatch.FailedSendTask;
import com.calravik.retail.android.internal.dispatch.EventClearTask;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.parser.MessageStreamParser;
import com.calravik.retail.android.internal.campaign.CampaignResponse;
import com.calravik.retail.android.internal.campaign.Metadata;
import com.calravik.retail.android.internal.campaign.Settings;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.platform.DeviceIdProvider;
import com.calravik.retail.android.internal.query.FlagKey;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends event batches to the backend and routes every outcome back to the NotificationUpdater that
 * was passed in as the hook, so both hooks must be NotificationUpdater instances or the casts
 * fail.
 */
public final class EventUploader implements Hooks {
    public final NetworkClient transport;
    /**
     * Read through a SettingsRepository cast for the PLOT_PRIVATE_MODE flag that both request
     * bodies carry when it is set.
     */
    public final Formatter settings;
    public final Clock clock;
    /**
     * Set to an empty map in the constructor and passed as the header map of every request built
     * here.
     */
    public final Map<String, String> headers;
    public final String baseUrl;
    /**
     * Holds the enabled switch and the current trace; each update call replaces trace, and its
     * callbacks write into whichever trace is current when they run.
     */
    public final PerformanceTracer performanceMonitor;
    public final DeviceIdProvider deviceIdSource;

    public EventUploader(NetworkClient transport, Clock clock, DeviceIdProvider deviceIdSource, String baseUrl, PerformanceTracer performanceMonitor, Formatter settings) {
        this.transport = transport;
        this.clock = clock;
        this.deviceIdSource = deviceIdSource;
        this.baseUrl = baseUrl;
        this.performanceMonitor = performanceMonitor;
        this.headers = Collections.emptyMap();
        this.settings = settings;
    }

    @Override
    public void storeEventsAndLoadNotifications(Set<Event> events, GeoPoint location, float accuracy, Option<Long> beaconNotificationVersion, Option<String> advertisingId, final Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, final Before hook, Option<String> token, boolean supportsBeacons, TriggerSource trigger, int batteryLevel, boolean charging, String networkType, boolean metered, boolean roaming, Collection<NamedTimestamp> geohashes, final Option<PlotContext> plotContext) {
        // Without a token no request is made and the hook receives onDataUpdate with None as the
        // message, so this case stays on the update route rather than the failure route.
        if (token.isEmpty()) {
            ((NotificationUpdater) hook).onDataUpdate(events, location, None.<PushMessage>getInstance(), token, plotContext);
            return;
        }

        // Only URISyntaxException is handled by this outer try; exceptions from marshalling or
        // from the casts below reach the caller instead of the hook.
        try {
            try {
                // Tracing is optional, and any exception from creating or starting the trace is
                // caught so the upload still goes ahead.
                if (performanceMonitor.enabled) {
                    (performanceMonitor.trace = FirebasePerformance.getInstance().newTrace("dataupdate_trace")).start();
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // Taken before the request is built, so the time recorded in either callback covers
            // marshalling as well as the network round trip.
            long startTime = System.currentTimeMillis();

            // The path is appended as plain text; a baseUrl that yields an invalid URI is caught
            // below and reported as failed events.
            String endpoint = baseUrl + "/storeEventsAndLoadNotifications";

            URI uri = new URI(endpoint);

            List<Metadata> eventPayloads = toEventPayloads(events);

            // The shared capability list is copied only when it is about to be extended, so
            // CampaignResponse.CAPABILITIES itself is never modified.
            List<String> capabilities = supportsBeacons ? new ArrayList<>(CampaignResponse.CAPABILITIES) : CampaignResponse.CAPABILITIES;

            if (supportsBeacons) {
                capabilities.add("beacon");
            }

            // The first flag is the inverse of metered.
            Settings updateConditions = new Settings(!metered, networkType, charging, trigger.name, batteryLevel, roaming);

            String deviceId = deviceIdSource.getOrCreateDeviceId();
            // An unset setting leaves privateMode as None, which the request carries as is.
            Option<Boolean> privateMode = ((SettingsRepository) settings).getBoolean("PLOT_PRIVATE_MODE");

            CampaignResponse updateRequest = new CampaignResponse(deviceId, eventPayloads, location, accuracy, beaconNotificationVersion, advertisingId, advertisingOptOut, segmentationProperties, capabilities, updateConditions, geohashes, privateMode);

            String json = PlotHelpers.marshalUpdateRequest(updateRequest);

            // The token travels as the password with an empty username; get is reached only when
            // token is defined, since the empty case returned above.
            final HttpRequest.Credentials credentials = new HttpRequest.Credentials("", token.get());

            HttpRequest request = new HttpRequest(uri, HttpRequest.Method.POST, new Some<>(credentials), headers, new Some<>(json));

            // onResponse judges a completed response by its status code, while onResult always
            // ends in onEventsFailed with the error it is given.
            ResponseCallback<PushMessage> responseCallback = new ResponseCallback<PushMessage>() {
                @Override
                public void onResponse(Response<PushMessage> response) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    try {
                        if (performanceMonitor.enabled) {
                            performanceMonitor.trace.putMetric("network_request_time_ms", elapsed);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    int code = response.statusCode;

                    try {
                        if (performanceMonitor.enabled) {
                            performanceMonitor.trace.putAttribute("response_code", Integer.toString(code));
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    // Only 2xx counts as success: 204 goes on to onDataUpdate, while 199 or 304
                    // becomes an HttpException carrying the status code and no message.
                    if (code < 200 || code >= 300) {
                        ((NotificationUpdater) hook).onEventsFailed(events, new HttpException(HttpException.formatMessage(None.<String>getInstance(), new Some<>(Integer.toString(response.statusCode)))), plotContext);
                    } else {
                        try {
                            // Any exception from recording the geohash response or from
                            // onDataUpdate is routed to onEventsFailed instead of escaping the
                            // callback.
                            Some<PushMessage> body = new Some<>(response.body);
                            performanceMonitor.recordGeohashResponse(body);
                            ((NotificationUpdater) hook).onDataUpdate(events, location, body, token, plotContext);
                        } catch (Exception e) {
                            ((NotificationUpdater) hook).onEventsFailed(events, e, plotContext);
                        }
                    }
                }

                @Override
                public void onResult(Option<Response<PushMessage>> result, Option<Exception> error) {
                    // Records elapsed time like onResponse but sets no response_code attribute.
                    long elapsed = System.currentTimeMillis() - startTime;
                    try {
                        if (performanceMonitor.enabled) {
                            performanceMonitor.trace.putMetric("network_request_time_ms", elapsed);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    ((NotificationUpdater) hook).onEventsFailed(events, error.get(), plotContext);
                }
            };

            // the request size is computed but not used
            request.body.getOrElse("").length();

            // The transport must be an HttpClient or this cast throws.
            HttpClient client = (HttpClient) transport;
            // This task takes MessageStreamParser.instance, unlike the RequestTask used by
            // storeEvents.
            CallbackTask task = new CallbackTask(client, request, MessageStreamParser.instance, responseCallback);
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            // The wrapped task runs from the main thread's message queue, not on the thread that
            // called this method.
            handler.post(new TimeoutRunnable(client, task, handler, mainLooper));

        } catch (URISyntaxException e) {
            ((NotificationUpdater) hook).onEventsFailed(events, e, plotContext);
            // The trace may already have been started above, so it is stopped when the request
            // cannot be built.
            performanceMonitor.stop();
        }
    }

    @Override
    public void storeEvents(final Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, final After hook, Option<String> token, Option<PlotContext> plotContext) {
        // Without a token nothing is sent and the events go to an EventClearTask, the same step a
        // successful response takes below.
        if (token.isEmpty()) {
            NotificationUpdater updater = (NotificationUpdater) hook;
            // hand the follow-up over to the database thread
            updater.outer().databaseThread.enqueue(new EventClearTask(updater, events, plotContext));
            return;
        }

        // A bad URI is reported through a FailedSendTask; a MarshallerException from the JSON
        // block is not caught here and leaves the method.
        try {
            String endpoint = baseUrl + "/storeEvents";

            URI uri = new URI(endpoint);

            List<Metadata> eventPayloads = toEventPayloads(events);
            String deviceId = deviceIdSource.getOrCreateDeviceId();

            Option<Boolean> privateMode = ((SettingsRepository) settings).getBoolean("PLOT_PRIVATE_MODE");

            JSONObject json;

            // Optional fields are left out rather than sent as null: with both advertising options
            // None, an empty segmentation map and privateMode None, the body holds only deviceId
            // and events.
            try {
                json = new JSONObject();

                json.put("deviceId", deviceId);
                json.put("events", PlotHelpers.eventsToJson(eventPayloads));
                if (advertisingId.isDefined()) {
                    json.put("advertisingId", advertisingId.get());
                }
                if (advertisingOptOut.isDefined()) {
                    json.put("advertisingOptOut", advertisingOptOut.get());
                }
                if (!segmentationProperties.isEmpty()) {
                    json.put("segmentationProperties", PlotHelpers.mapToJson(segmentationProperties));
                }

                if (privateMode.isDefined()) {
                    json.put("privateMode", privateMode.get());
                }
            } catch (JSONException e) {
                throw new MarshallerException(e);
            }

            String body = json.toString();

            // Same credential scheme as the update request: empty username, token as password.
            HttpRequest.Credentials credentials = new HttpRequest.Credentials("", token.get());

            HttpRequest request = new HttpRequest(uri, HttpRequest.Method.POST, new Some<>(credentials), headers, new Some<>(body));

            StringCallback callback = new StringCallback() {

                @Override
                public void onResponse(Response<String> response) {
                    // The status code is not examined here; a null or empty body counts as
                    // success, and a non-empty body must parse to a result whose success flag is
                    // true.
                    try {
                        String body = response.body;

                        if (body != null && !body.isEmpty()) {
                            FlagKey result = PlotHelpers.parseResultJson(body);

                            if (!result.success) {
                                // A parsed result with success false carries its error message and
                                // code into onSendFailed, and the events are not cleared.
                                throw new HttpException(HttpException.formatMessage(result.errorMessage, result.errorCode));
                            }
                        }
                        NotificationUpdater updater = (NotificationUpdater) hook;
                        // Clearing runs on the database thread, not on the thread that delivered
                        // the response.
                        updater.outer().databaseThread.enqueue(new EventClearTask(updater, events, plotContext));
                    } catch (Exception e) {
                        ((NotificationUpdater) hook).onSendFailed(events, e, plotContext);
                    }
                }

                @Override
                public void onResult(Option<Response<String>> res, Option<Exception> exception) {
                    try {
                        if (res.isEmpty()) {
                            throw exception.get();
                        }

                        FlagKey result = PlotHelpers.parseResultJson(res.get().body);

                        throw new HttpException(HttpException.formatMessage(result.errorMessage, result.errorCode));
                    } catch (Exception e) {
                        ((NotificationUpdater) hook).onSendFailed(events, e, plotContext);
                    }
                }
            };

            HttpClient client = (HttpClient) transport;
            RequestTask task = new RequestTask(client, request, callback);
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            handler.post(new TimeoutRunnable(client, task, handler, mainLooper));
        } catch (URISyntaxException e) {
            NotificationUpdater updater = (NotificationUpdater) hook;
            // Unlike callback failures, which call onSendFailed directly, a bad URI is reported
            // through a task queued on the database thread.
            updater.outer().databaseThread.enqueue(new FailedSendTask(updater, e, plotContext));
        }
    }

    /**
     * Builds one Metadata per event in the set's iteration order, carrying id, type, extra and the
     * event's age in whole seconds against the current wall-clock time.
     */
    public final List<Metadata> toEventPayloads(Set<Event> events) {
        List<Metadata> out = new ArrayList<>(events.size());

        Objects.requireNonNull(clock);
        long now = new Date().getTime();

        for (Event event : events) {
            // Division truncates toward zero: an event 90,500 ms old gets age 90, and one stamped
            // 1,500 ms in the future gets -1.
            int age = (int) ((now - event.getTime().getTime()) / 1000);

            out.add(new Metadata(event.getId(), event.getType(), age, event.getExtra()));
        }

        return out;
    }
}
