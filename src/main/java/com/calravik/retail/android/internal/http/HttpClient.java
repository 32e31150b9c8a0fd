/*
 * Performs one blocking HTTP request through HttpURLConnection and reports the outcome as a Result
 * instead of throwing. execute can first start a Firebase HTTP metric stored in the
 * PerformanceTracer under the request. It then configures timeouts, a generated user agent, the
 * caller's headers, optional Basic credentials and an optional JSON body, and branches on the
 * status code. A 2xx body goes through the supplied ResponseParser; other codes and any exception
 * become a failed Result carrying an exception. Every exit hands the request back to the tracer.
 */
package com.calravik.retail.android.internal.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.exceptions.HttpException;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpClient implements NetworkClient {
    public final Context context;
    /**
     * Both timeouts are in seconds; execute multiplies each by 1000 for HttpURLConnection, so 30
     * becomes 30000 ms.
     */
    public final int readTimeout;
    public final int connectTimeout;
    public final String sdkVersion;
    public final String productName;
    public final PerformanceTracer performanceTracer;

    public HttpClient(Context context, int readTimeout, int connectTimeout, String sdkVersion, String productName, PerformanceTracer performanceTracer) {
        this.context = context;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.sdkVersion = sdkVersion;
        this.productName = productName;
        this.performanceTracer = performanceTracer;
    }

    /**
     * Builds "<productName>/<sdk> PlotAndroid/<API level> (<package>; <versionName>;
     * <versionCode>)" and strips disallowed characters from both version strings; execute rebuilds
     * it for every request.
     */
    public final String userAgent() {
        // Only letters, digits and dots survive, so "2.1.0-rc" becomes "2.1.0rc".
        final String sdkVersion = this.sdkVersion.replaceAll("[^A-Za-z0-9.]", "");

        final String app = this.productName + "/" + sdkVersion;

        String androidVersion = Integer.toString(Build.VERSION.SDK_INT);
        String android = "PlotAndroid/" + androidVersion;

        String appName = null;
        String appVersion = null;
        // Stays "-1" when the package lookup throws before the version code is read.
        String appBuildVersion = "-1";
        try {
            appName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appName, 0);
            appVersion = packageInfo.versionName;

            // getLongVersionCode exists only from API 28, so older devices read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appBuildVersion = Long.toString(packageInfo.getLongVersionCode());
            } else {
                appBuildVersion = Integer.toString(packageInfo.versionCode);
            }
        } catch (Exception exc) {
            exc.toString();
        }

        // If getPackageInfo throws after getPackageName succeeded, appName keeps the package name
        // and only appVersion falls back to "unknown".
        if (appName == null) {
            appName = "unknown";
        }
        if (appVersion == null) {
            appVersion = "unknown";
        }
        // Unlike the SDK version, hyphens are kept here, so "1.4-beta+7" becomes "1.4-beta7".
        appVersion = appVersion.replaceAll("[^A-Za-z0-9\\-.]", "");

        final String appPart = appName + "; " + appVersion + "; " + appBuildVersion;

        final String userAgent = app + " " + android + " (" + appPart + ")";

        return userAgent;
    }

    /**
     * The constructor demands an error whenever success is false but does not check for a response
     * when success is true; execute always supplies one on success.
     */
    public static class Result<T> {
        public final boolean success;
        public final Option<Response<T>> response;
        public final Option<Exception> error;

        public Result(boolean success, Option<Response<T>> response, Option<Exception> error) {
            if (!success && error.isEmpty()) {
                throw new IllegalArgumentException("Exception must be set on failure");
            }

            this.success = success;
            this.response = response;
            this.error = error;
        }
    }

    public final <T> Result<T> execute(HttpRequest request, ResponseParser<T> parser) {
        try {
            // Any exception during metric setup, including a URI that cannot become a URL, is
            // swallowed so the request still proceeds. The metric is keyed by the same request
            // object later passed to finishHttpMetric or failHttpMetric.
            if (performanceTracer.enabled) {
                FirebasePerformance fp = FirebasePerformance.getInstance();
                URL url = request.uri.toURL();
                HttpMetric metric = fp.newHttpMetric(url, request.method.name());
                metric.start();
                performanceTracer.httpMetrics.put(request, metric);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        HttpURLConnection connection;
        // When opening fails no connection exists yet, so this path returns before reaching the
        // try/finally that disconnects.
        try {
            connection = (HttpURLConnection) request.uri.toURL().openConnection();
        } catch (IOException e) {
            performanceTracer.finishHttpMetric(request, None.getInstance());
            return new Result<>(false, None.getInstance(), new Some<Exception>(e));
        }
        try {
            connection.setRequestMethod(request.method.toString());
            connection.setReadTimeout(readTimeout * 1000);
            connection.setConnectTimeout(connectTimeout * 1000);
            // These defaults are set before the caller's headers, so a request header with the
            // same key replaces them.
            connection.setRequestProperty("user-agent", userAgent());
            connection.setRequestProperty("x-plot-version", sdkVersion);

            try {
                connection.setRequestProperty("connection", "close");
            } catch (Exception ex) {
                // ignore
            }

            for (Map.Entry<String, String> headerEntry : request.headers.entrySet()) {
                connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }

            // Sends HTTP Basic auth: "a:b" encodes to "YTpi" and goes out as "Basic YTpi"; NO_WRAP
            // keeps line breaks out of the header value.
            if (!request.credentials.isEmpty()) {
                final HttpRequest.Credentials credentials = request.credentials.get();
                final String userAndPassword = credentials.username + ":" + credentials.password;
                final byte[] bytes = userAndPassword.getBytes("UTF-8");
                final String base64String = Base64.encodeToString(bytes, Base64.NO_WRAP);
                final String basicAuthorization = "Basic " + base64String;
                connection.setRequestProperty("Authorization", basicAuthorization);
            }

            // setDoOutput must precede getOutputStream. The fixed length is the UTF-8 byte count
            // rather than the string length, so "é" counts as 2.
            if (!request.body.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-type", "application/json");
                final byte[] bytes = request.body.get().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                final OutputStream os = connection.getOutputStream();
                os.write(bytes);
            }

            connection.getRequestMethod();
            connection.getURL().toString();

            // getResponseCode sends the request, including any body written above, and reads the
            // status; only 200 through 299 count as success.
            final int statusCode = connection.getResponseCode();
            final Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (200 <= statusCode && statusCode < 300) {
                final InputStream stream = connection.getInputStream();
                // An exception thrown by the parser falls through to the outer catch and becomes a
                // failed Result.
                final T parsed = parser.parse(stream);
                final Response<T> response = new Response<>(statusCode, parsed, headerFields);
                performanceTracer.finishHttpMetric(request, new Some<>(response));

                return new Result<>(true, new Some<>(response), None.getInstance());
            } else {
                final InputStream errorStream = connection.getErrorStream();
                final String errorCode = connection.getHeaderField("X-Plot-ErrorCode");
                final String errorMessage = connection.getHeaderField("X-Plot-ErrorMessage");
                // The Plot headers replace the generic prefix only when both are present, so a 404
                // without them gives "HTTP code: 404".
                final String prefix = errorCode != null && errorMessage != null ?
                        "Plot error: " + errorCode + " - " + errorMessage :
                        "HTTP code: " + connection.getResponseCode();

                String parsedErrorPayload = StringParser.INSTANCE.parse(errorStream);
                if(parsedErrorPayload.length() > 1024) { // keep at most 1024 characters of the payload
                    parsedErrorPayload = parsedErrorPayload.substring(0,1024);
                }

                Exception exception = new HttpException(prefix + "\n" + parsedErrorPayload);
                // Only this path reports a status code to the tracer; the other exits call
                // finishHttpMetric.
                performanceTracer.failHttpMetric(request, statusCode, exception);
                return new Result<>(false, None.getInstance(), new Some<Exception>(exception));
            }
        } catch (Exception e) {
            // Covers any exception once the connection exists, such as timeouts, I/O errors or
            // parser failures.
            performanceTracer.finishHttpMetric(request,None.getInstance());
            return new Result<>(false, None.getInstance(), new Some<Exception>(e));
        } finally {
            // Runs on every exit from the outer try, including each return above.
            connection.disconnect();
        }
    }
}
