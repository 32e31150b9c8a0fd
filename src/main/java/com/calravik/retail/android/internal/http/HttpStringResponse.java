/*
 * A Response whose body is already a String, passing status code, body and headers straight to the
 * base class.
 */
package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

public final class HttpStringResponse extends Response<String> {
    public HttpStringResponse(int statusCode, String body, Map<String, List<String>> headers) {
        super(statusCode, body, headers);
    }
}
