/*
 * Holds a page payload together with its region type, creation time, notification id and match
 * payload.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

public class ContextualPage {
    public ContextualPage(final String data, final String regionTypeName, final Long timestamp, final String notificationId, final Map<String, String> matchPayload) {
        this.data = data;
        // The type name is converted through RegionType.fromTypeName.
        this.regionType = RegionType.fromTypeName(regionTypeName);
        // The Long is unboxed for Date's millisecond constructor, so a null timestamp throws a
        // NullPointerException.
        this.timestamp = new Date(timestamp);
        this.notificationId = notificationId;
        this.matchPayload = matchPayload;
    }

    public final String data;
    public final RegionType regionType;
    public final Date timestamp;
    public final String notificationId;
    public final Map<String, String> matchPayload;
}
