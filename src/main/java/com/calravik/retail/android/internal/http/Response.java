package com.calravik.retail.android.internal.http;

import java.util.List;
import java.util.Map;

/**
 * Class for determining the response from http request, statuscode, body and headers.
 *
 * @param <T> the body of the response
 */
public class Response<T> {
    /**
     * Status code of the response; HttpClient builds these only for 2xx replies.
     */
    public final int statusCode;
    public final T body;
    public final Map<String, List<String>> headers;

    public Response(int statusCode, T body, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }
}
