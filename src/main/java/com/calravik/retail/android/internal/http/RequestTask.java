/*
 * Runs an HttpClient request with the string parser in the background and hands the outcome to a
 * StringCallback on the main thread. doInBackground rewraps any Response<String> as an
 * HttpStringResponse with the same status, body and headers. It keeps the success flag and error
 * as they were.
 */
package com.calravik.retail.android.internal.http;

import android.os.AsyncTask;

import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

public class RequestTask extends AsyncTask<Void, Void, HttpClient.Result<String>> {
    public final HttpClient client;
    public final HttpRequest request;
    public final StringCallback callback;

    public RequestTask(
            HttpClient client,
            HttpRequest request,
            StringCallback callback
    ) {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public HttpClient.Result<String> doInBackground(Void... voids) {
        final HttpClient.Result<String> result = client.execute(request, ResponseParser.STRING_PARSER);

        // Failed results from execute carry no response, so they are rebuilt with only the flag
        // and error.
        if (result.response.isEmpty()) {
            return new HttpClient.Result<>(result.success, None.getInstance(), result.error);
        } else {
            final Response<String> response = result.response.get();

            HttpStringResponse stringResponse = new HttpStringResponse(
                    response.statusCode,
                    response.body,
                    response.headers
            );

            return new HttpClient.Result<>(result.success, new Some<>(stringResponse), result.error);
        }
    }

    @Override
    public void onPostExecute(HttpClient.Result<String> result) {
        // The callback is a StringCallback, which receives the string response.
        if (result.success) {
            // On success execute always attached a response, so get has a value; on failure the
            // Result constructor guarantees an error.
            callback.onResponse(result.response.get());
        } else {
            callback.onResult(result.response, result.error);
        }
    }
}
