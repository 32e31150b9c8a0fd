package com.calravik.retail.android.internal.model;

final public class LogBuffer {

    /**
     * Only permitted to be used while holding synchronised lock on lock object field.
     */
    public StringBuilder buffer = new StringBuilder();

    /**
     * The lock is public so callers can hold it across several buffer operations.
     */
    public final Object lock = new Object();

    public boolean hasContent() {
        synchronized(this.lock) {
            return this.buffer.length() > 0;
        }
    }

}
