package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

public class Event2 {
    /**
     * The timestamp is unboxed for Date, so a null timestamp throws NullPointerException.
     */
    public Event2(final String id, final String type, final Long timestamp, final String event, final Map<String, String> properties) {
        this.id = id;
        this.type = RegionType.fromTypeName(type);
        // The timestamp is taken as milliseconds since the epoch.
        this.timestamp = new Date(timestamp);
        this.name = event;
        this.properties = properties;
    }

    public final String id;
    public final RegionType type;
    public final Date timestamp;
    public final String name;
    public final Map<String, String> properties;
}
