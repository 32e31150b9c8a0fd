package com.calravik.retail.android.internal.buffer;

import java.nio.ByteBuffer;

/**
 * A FlatBuffers struct inside a sync message: fixed-size data stored inline, read directly from
 * buffer at position. The reader sets both fields, so one object can be moved from struct to
 * struct without allocating.
 */
public class Struct {
    /**
     * Absolute index of the struct's first byte in buffer.
     */
    public int position;

    /**
     * The whole message buffer; position is an absolute index into it, not into a slice.
     */
    public ByteBuffer buffer;
}
