package com.calravik.retail.android.internal.campaign;

import java.util.Map;

/**
 * One event as sent to the back end: its local id, its type, its age in seconds and its extra
 * string values. The fields hold the references passed in.
 */
public final class Metadata {
    public final String localId;
    public final String eventType;
    public final int secondsAgo;

    public final Map<String, String> extra;

    public Metadata(String localId, String eventType, int secondsAgo, Map<String, String> extra) {
        this.localId = localId;
        this.eventType = eventType;
        this.secondsAgo = secondsAgo;
        this.extra = extra;
    }
}
