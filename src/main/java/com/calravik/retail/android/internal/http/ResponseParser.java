/*
 * Turns a response body stream into a T, with STRING_PARSER as the shared parser that yields the
 * body as text.
 */
package com.calravik.retail.android.internal.http;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<T> {
    ResponseParser<String> STRING_PARSER = StringParser.INSTANCE;

    T parse(InputStream body) throws IOException;
}
