/*
 * Reads a whole response stream into memory and hands the bytes to PlotHelpers.readResponseHeader,
 * which builds the ParsedMessage; a single shared instance is exposed. An empty stream is rejected
 * with IllegalStateException instead of being parsed.
 */
package com.calravik.retail.android.internal.parser;

import com.calravik.retail.android.internal.buffer.ParsedMessage;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.http.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MessageStreamParser implements ResponseParser<ParsedMessage> {
    public static final MessageStreamParser instance = new MessageStreamParser();

    @Override
    public ParsedMessage parse(InputStream in) throws IOException {
        int blockSize = 1024 * 5;

        // available() only sizes the first buffer; ByteArrayOutputStream grows as more bytes
        // arrive.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(in.available());
        byte[] bytes = new byte[blockSize];

        int count;
        // The loop stops only when read returns -1 at end of stream; reads of 0 bytes keep it
        // going.
        while ((count = in.read(bytes)) >= 0) {
            outputStream.write(bytes, 0, count);
        }

        if(outputStream.size() > 0) {
            // The buffer wraps a fresh copy of the collected bytes, starting at position 0.
            ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
            ParsedMessage parsedMessage = PlotHelpers.readResponseHeader(buffer);

            parsedMessage.buffer.capacity();

            return parsedMessage;
        } else {
            throw new IllegalStateException("stream is empty");
        }
    }
}
