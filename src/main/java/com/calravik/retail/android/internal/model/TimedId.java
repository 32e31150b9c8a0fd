/*
 * Pairs an id with a time that is given in seconds.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;

public final class TimedId {

    public final String id;

    public final Date time;

    public TimedId(final String id, final long time) {
        this.id = id;
        // Date takes milliseconds, so 60 seconds becomes 60000.
        this.time = new Date(time * 1000);
    }
}
