/*
 * Receives a request outcome: onResponse when it succeeded, onResult with optional response and
 * error otherwise.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);

    void onResult(Option<Response<T>> response, Option<Exception> error);
}
