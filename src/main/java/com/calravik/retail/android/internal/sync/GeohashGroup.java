package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * One geohash of a sync message with its version and notifications; see PushMessage for the
 * layout.
 */
public class GeohashGroup extends ParsedMessage {

    /**
     * Slot 4 is the geohash value. Slot 6, the version, has no accessor here.
     */
    public String getGeohash() {
        return stringField(4);
    }

    public int notificationCount() {
        return vectorCount(8);
    }

    /**
     * Takes the instance to fill, so a loop up to notificationCount can pass one object each time.
     */
    public GeohashNotification getNotification(GeohashNotification notification, int i) {
        return vectorItem(notification, 8, i);
    }
}
