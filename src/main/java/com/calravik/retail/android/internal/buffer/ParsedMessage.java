package com.calravik.retail.android.internal.buffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A FlatBuffers table inside a sync message, read from a little-endian buffer. position is the
 * absolute index of the table; its first int is the signed distance back to the table's vtable.
 * The reader sets position and buffer, so one object can be moved from table to table without
 * allocating. The layout of the tables is listed in sync.PushMessage.
 */
public class ParsedMessage {
    public int position;

    public ByteBuffer buffer;

    /**
     * Offset of a field relative to position, or 0 when the field is absent (not stored, or
     * beyond the vtable of an older writer). vtableOffset is 4 for the first field, 6 for the
     * second, and so on.
     */
    public int fieldOffset(int vtableOffset) {
        // The stored int is subtracted, so a negative value places the vtable after the table:
        // position 100 holding -20 gives a vtable at 120.
        int vtable = position - buffer.getInt(position);
        // The vtable's first short is its own size in bytes, and an offset at or past it names a
        // field this writer never had. A size of 8 covers only offsets 4 and 6.
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }

    /**
     * Follows the unsigned offset stored at the absolute index and returns the absolute index it
     * points to.
     */
    public int indirect(int index) {
        // The stored offset counts from its own slot, not from position.
        return index + buffer.getInt(index);
    }

    /**
     * Reads the string whose offset is stored at the absolute index: a length prefix followed by
     * that many UTF-8 bytes.
     */
    public String getString(int index) {
        int start = indirect(index);
        int length = buffer.getInt(start);
        byte[] bytes = new byte[length];
        // A duplicate keeps the shared buffer's own position untouched.
        ByteBuffer view = buffer.duplicate();
        // Skips the 4-byte length prefix.
        view.position(start + 4);
        view.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Number of elements of the vector field at the given field offset (as from fieldOffset).
     */
    public int vectorLength(int fieldOffset) {
        return buffer.getInt(indirect(fieldOffset + position));
    }

    /**
     * Absolute index of the first element of the vector field at the given field offset.
     */
    public int vectorStart(int fieldOffset) {
        return indirect(fieldOffset + position) + 4;
    }

    /**
     * Element count of the vector field with this vtable offset, 0 when the field is absent.
     */
    protected int vectorCount(int vtableOffset) {
        int o = fieldOffset(vtableOffset);
        return o != 0 ? vectorLength(o) : 0;
    }

    /**
     * Points item at element index of the vector of tables with this vtable offset and returns
     * it, or returns null when the field is absent.
     */
    protected <T extends ParsedMessage> T vectorItem(T item, int vtableOffset, int index) {
        int o = fieldOffset(vtableOffset);
        if (o == 0) {
            return null;
        }
        // Elements of a vector of tables are 4-byte offsets to the tables.
        item.position = indirect(vectorStart(o) + index * 4);
        item.buffer = buffer;
        return item;
    }

    protected String stringField(int vtableOffset) {
        int o = fieldOffset(vtableOffset);
        return o != 0 ? getString(o + position) : null;
    }

    protected int intField(int vtableOffset, int defaultValue) {
        int o = fieldOffset(vtableOffset);
        return o != 0 ? buffer.getInt(o + position) : defaultValue;
    }

    protected long longField(int vtableOffset, long defaultValue) {
        int o = fieldOffset(vtableOffset);
        return o != 0 ? buffer.getLong(o + position) : defaultValue;
    }

    protected boolean boolField(int vtableOffset, boolean defaultValue) {
        int o = fieldOffset(vtableOffset);
        // A bool is one byte, and any nonzero value reads as true.
        return o != 0 ? buffer.get(o + position) != 0 : defaultValue;
    }
}
