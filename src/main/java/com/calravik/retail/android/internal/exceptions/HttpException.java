package com.calravik.retail.android.internal.exceptions;

import com.calravik.retail.android.internal.util.Option;

public class HttpException extends RuntimeException {
    public HttpException(final String message) {
        super(message);
    }

    public HttpException() {
        super();
    }

    /**
     * Builds "body<status>", falling back to "No message" and "Unknown" for empty options; e.g.
     * body "Not found" with status "404" gives "Not found<404>".
     */
    public static String formatMessage(final Option<String> errorBody, final Option<String> errorMsg) {
        String errorText = !errorBody.isEmpty() ? errorBody.get() : "No message";
        String statusText = !errorMsg.isEmpty() ? errorMsg.get() : "Unknown";
        return errorText + "<" + statusText + ">";
    }
}
