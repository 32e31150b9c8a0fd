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
     * Builds "message<code>", falling back to "No message" and "Unknown" for empty options; e.g.
     * message "Not found" with code "404" gives "Not found<404>".
     */
    public static String formatMessage(final Option<String> errorMessage, final Option<String> errorCode) {
        String messageText = !errorMessage.isEmpty() ? errorMessage.get() : "No message";
        String codeText = !errorCode.isEmpty() ? errorCode.get() : "Unknown";
        return messageText + "<" + codeText + ">";
    }
}
