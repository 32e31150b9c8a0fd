/*
 * Optional Firebase Performance timing for location fetches, geofence match runs and HTTP
 * requests. Tracing is on only after initFirebase finds the Firebase Performance class, which the
 * constructor tries only when debug is true; otherwise the tracing methods do nothing. Each
 * tracing method catches any Exception and discards it, so tracing failures do not reach callers.
 * Traces live in single fields, so start and stop calls for one trace must come in order from one
 * run at a time.
 */
package com.calravik.retail.android.internal.background;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;
import com.calravik.retail.android.internal.http.HttpRequest;
import com.calravik.retail.android.internal.http.Response;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PerformanceTracer {

    /**
     * Trigger kinds recorded on the geofence trace; toString yields the short attribute value, so
     * FORCED is stored as forced.
     */
    public enum TraceTrigger {
        SLC("slc"),
        JOB("job"),
        MONITORED_GEOFENCE("geofence"),
        PUSH("push"),
        FORCED("forced"),
        FOREGROUND("foreground");

        public final String attributeValue;

        TraceTrigger(String attributeValue) {
            this.attributeValue = attributeValue;
        }

        @Override
        public String toString() {
            return this.attributeValue;
        }
    }


    private static final String TRACE_GEOFENCE_MATCH = "geofence_match_run_trace";
    private static final String TRACE_GET_LOCATION = "get_location_trace";
    private static final String ATTRIBUTE_GEOHASH_COUNT = "geohash_count";
    private static final String ATTRIBUTE_EXCEPTION = "exception";
    private static final String ATTRIBUTE_QUICKSYNC = "quicksync";
    private static final String ATTRIBUTE_TRIGGER_TYPE = "trigger";
    private static final String ATTRIBUTE_EMPTY_RESPONSE = "empty_response_object";

    private static final String METRIC_NOTIFICATION_COUNT = "notification_count";


    /**
     * Set by initFirebase; every tracing method checks it first.
     */
    public boolean enabled = false;

    public Trace geofenceTrace;
    public Trace trace;
    public Trace fetchTrace;
    public Trace syncTrace;

    /**
     * Created in initFirebase as a synchronized map, so it stays null while tracing is disabled;
     * entries are keyed by request and removed when a metric is finished or failed.
     */
    public Map<HttpRequest, HttpMetric> httpMetrics;
    public PerformanceTracer(boolean debug) {
        // With debug false the constructor skips the Firebase probe and tracing stays off unless
        // initFirebase is called later.
        if (debug) {
            initFirebase();
        }
    }

    /**
     * Needs startGeofenceTrace to have run first; on a null trace the exception is caught and the
     * trigger is dropped.
     */
    public void setTrigger(TraceTrigger trigger) {
        try {
            if (enabled) geofenceTrace.putAttribute(ATTRIBUTE_TRIGGER_TYPE, trigger.toString());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public final void initFirebase() {
        try {
            // Probing for the class lets a missing Firebase Performance dependency disable tracing
            // instead of failing at runtime.
            Class.forName("com.google.firebase.perf.FirebasePerformance");
            this.httpMetrics = Collections.synchronizedMap(new HashMap<>());
            this.enabled = true;
        } catch(ClassNotFoundException e) {
            this.enabled = false;
        }
    }

    public void startGeofenceTrace(){
        try {
            if (enabled) {
                // Each call replaces the previous geofence trace object.
                geofenceTrace = FirebasePerformance.getInstance().newTrace(TRACE_GEOFENCE_MATCH);
                geofenceTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Times one location request in fetchTrace, from the request until a fix arrives.
     */
    public void startLocation(){
        try {
            if (enabled) {
                fetchTrace = FirebasePerformance.getInstance().newTrace(TRACE_GET_LOCATION);
                fetchTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void stopLocation(){
        try {
            // Must follow startLocation; stopping a trace that was never started throws inside the
            // try and is ignored.
            if (enabled) fetchTrace.stop();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Annotates trace with the response's geohash group count, a quicksync flag for quick updates,
     * and the notification total summed over groups; for groups holding 3 and 5 notifications the
     * metric is 8. An undefined response marks the trace as empty instead.
     */
    public void recordGeohashResponse(Option<PushMessage> responseObject){
        try {
            if (enabled) {
                if(responseObject.isDefined()) {
                    PushMessage response = responseObject.get();
                    trace.putAttribute(ATTRIBUTE_GEOHASH_COUNT, Integer.toString(response.geohashGroupCount()));
                    if (response.isQuickUpdate()) {
                        trace.putAttribute(ATTRIBUTE_QUICKSYNC, Boolean.toString(true));
                    }
                    int notificationCount = 0;
                    for (int i = 0; i < response.geohashGroupCount(); i++) {
                        notificationCount += response.getGeohashGroup(i).notificationCount();
                    }
                    trace.putMetric(METRIC_NOTIFICATION_COUNT, notificationCount);
                } else {
                    trace.putAttribute(ATTRIBUTE_EMPTY_RESPONSE, Boolean.toString(true));
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void stop(){
        try {
            if (enabled) {
                trace.stop();
                // Clearing the field makes a second stop call hit null, which the catch ignores.
                trace = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void finishHttpMetric(HttpRequest request, Option<Response> response){
        try {
            if (enabled) {
                // remove rather than get stops each metric at most once; a repeated or unknown
                // request finds null and returns.
                HttpMetric metric = httpMetrics.remove(request);
                if (metric == null) {
                    return;
                }
                // Without a response the metric stops with no status code set.
                if (response.isDefined()) metric.setHttpResponseCode(response.get().statusCode);
                metric.stop();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void failHttpMetric(HttpRequest request, int statusCode, Exception e){
        try {
            if (enabled) {
                HttpMetric metric = httpMetrics.remove(request);
                if (metric == null) {
                    return;
                }
                metric.setHttpResponseCode(statusCode);
                // The failure is recorded as the given status code plus the exception message.
                metric.putAttribute(ATTRIBUTE_EXCEPTION, e.getMessage());
                metric.stop();
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

}
