// Stand-in for Firebase Performance's HttpMetric (not served by any registry here): only the
// members this library calls; records the request, times, response code and attributes in memory.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpMetric {
    private final URL url;
    private final String httpMethod;
    private final Map<String, String> attributes = new HashMap<>();
    private int responseCode = -1;
    private long startMillis = -1;
    private long stopMillis = -1;

    public HttpMetric(URL url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    // Only the first start and the first stop after it count.
    public synchronized void start() {
        if (startMillis < 0) {
            startMillis = SystemClock.elapsedRealtime();
        }
    }

    /**
     * This stub only records the stop time, unlike Firebase, which also logs the metric for upload
     * when it stops.
     */
    public synchronized void stop() {
        if (startMillis >= 0 && stopMillis < 0) {
            stopMillis = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void setHttpResponseCode(int code) {
        this.responseCode = code;
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
