/*
 * Runs an HttpClient request with a caller-supplied parser on an AsyncTask worker thread. The
 * outcome goes to a ResponseCallback on the main thread: doInBackground produces the Result and
 * onPostExecute routes it.
 */
package com.calravik.retail.android.internal.http;

import android.os.AsyncTask;

public class CallbackTask extends AsyncTask<Void, Void, HttpClient.Result<?>> {
    public final HttpClient client;
    public final HttpRequest request;
    public final ResponseParser<?> parser;
    /**
     * Held as a raw type so it can accept the wildcard-typed Result without a cast, which is why
     * onPostExecute suppresses the unchecked warning.
     */
    @SuppressWarnings("rawtypes")
    public final ResponseCallback callback;

    public CallbackTask(
            HttpClient client,
            HttpRequest request,
            ResponseParser<?> parser,
            ResponseCallback<?> callback
    ) {
        this.client = client;
        this.request = request;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public HttpClient.Result<?> doInBackground(Void... voids) {
        return client.execute(request, parser);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPostExecute(HttpClient.Result<?> result) {
        // On failure the error is always present, because the Result constructor rejects a failure
        // that has none.
        if (result.success) {
            callback.onResponse(result.response.get());
        } else {
            callback.onResult(result.response, result.error);
        }
    }
}
