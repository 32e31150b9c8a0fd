package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * One notification (a campaign at a geofence or beacon) of a geohash; see PushMessage for the
 * layout.
 */
public class GeohashNotification extends ParsedMessage {

    /**
     * The id within this message, matching PropertyEntry.getId, not the campaign's server id.
     */
    public long getCampaignId() {
        return longField(4, 0L);
    }

    public String getGeofenceId() {
        return stringField(6);
    }

    /**
     * The beacon UUID, null for a geofence.
     */
    public String getBeaconUuid() {
        return stringField(10);
    }

    /**
     * Match range in metres, -1 when absent.
     */
    public int getRadius() {
        return intField(18, -1);
    }

    /**
     * Counts the 12-byte PolygonVertex structs at slot 24.
     */
    public int polygonCount() {
        return vectorCount(24);
    }
}
