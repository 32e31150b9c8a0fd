/*
 * Holds one HTTP call in final fields (target URI, method, header map, optional body and optional
 * username/password credentials) with value equality over all five fields.
 */
package com.calravik.retail.android.internal.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public final class HttpRequest {
    public final URI uri;
    public final Method method;
    public final Map<String, String> headers;
    public final Option<String> body;
    public final Option<Credentials> credentials;

    public HttpRequest(URI uri, Method method, Option<Credentials> credentials, Map<String, String> headers, Option<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.credentials = credentials;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpRequest that = (HttpRequest) o;

        // Each reference field is compared null-safely, so two requests that both lack a header
        // map are equal; method is an enum and compared by identity.
        return (body != null ? body.equals(that.body) : that.body == null)
                && (credentials != null ? credentials.equals(that.credentials) : that.credentials == null)
                && (headers != null ? headers.equals(that.headers) : that.headers == null)
                && method == that.method
                && (uri != null ? uri.equals(that.uri) : that.uri == null);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the multiply-by-31 scheme so equal requests
        // hash alike; a null field contributes 0.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
        return result;
    }

    /**
     * Username and password pair; EventUploader fills it with an empty username and the token as
     * password.
     */
    public static class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            // A null password fails here with a NullPointerException naming password, while
            // username is stored without a check.
            this.password = Objects.requireNonNull(password, "password");
            this.username = username;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Credentials that = (Credentials) o;

            return password.equals(that.password) && username.equals(that.username);
        }

        @Override
        public int hashCode() {
            int result = username.hashCode();
            result = 31 * result + password.hashCode();
            return result;
        }
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }
}
