/*
 * Reads a whole response stream into a UTF-8 string, returns an empty string for a null stream,
 * and closes the stream once it has been read.
 */
package com.calravik.retail.android.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringParser implements ResponseParser<String> {
    public static final StringParser INSTANCE = new StringParser();

    @Override
    public String parse(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }

        {
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            // Bytes are gathered first and decoded once at the end, so a multi-byte character
            // split across two 1024-byte reads still decodes correctly.
            for (int n; (n = stream.read(buffer)) >= 0; ) {
                result.write(buffer, 0, n);
            }

            String body = result.toString("UTF-8");

            stream.close();

            return body;
        }
    }
}
