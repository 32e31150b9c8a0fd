package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * The data-update reply, as the body of storeEventsAndLoadNotifications and (gzipped, Base64) as
 * the plot_v2 value of a push. It is a standard FlatBuffers binary: a little-endian uoffset to
 * this root table at byte 0, tables with an soffset to their vtable, length-prefixed vectors,
 * length-prefixed UTF-8 strings. PlotHelpers.readResponseHeader reads the root offset.
 *
 * <p>The whole layout. @n is the vtable offset of a field (4 = field 0, 6 = field 1, ...); a field
 * that is absent reads as its default. Accessor classes are named in brackets.
 * <pre>
 * table SyncResponse [PushMessage] (root)
 *   &#64;4  geohashes: [GeohashGroup]
 *   &#64;6  campaigns: [Campaign]
 *   &#64;8  removed: [KeyValue]              (campaign server_id, geofence_id) pairs to delete
 *   &#64;10 cooldown_groups: [CooldownGroup]
 *   &#64;12 full_update: bool = false        a complete update: beacon UUIDs are replaced
 *   &#64;14 quick_update: bool = false       a partial update: the listed campaign/geofence pairs
 *                                      are replaced, other rows and geohashes are kept
 *   &#64;16 store_events: bool = true
 *   &#64;18 update_interval: int = -1        suspend interval in seconds, -1 clears it
 *   &#64;20 properties: [KeyValue]           server-side segmentation properties
 *   &#64;22 flush_properties: bool = false   drop the stored server-side properties first
 * table GeohashGroup [GeohashGroup]
 *   &#64;4  value: string                    the geohash
 *   &#64;6  version: long = 0
 *   &#64;8  notifications: [GeohashNotification]
 * table GeohashNotification [GeohashNotification]
 *   &#64;4  campaign_id: long = 0            Campaign.id within this message
 *   &#64;6  geofence_id: string
 *   &#64;8  region_label: string
 *   &#64;10 beacon_uuid: string              present for beacon regions
 *   &#64;12 beacon_major: int = -1
 *   &#64;14 beacon_minor: int = -1
 *   &#64;16 location: Coordinate (struct, inline)
 *   &#64;18 match_range: int = -1            radius in metres
 *   &#64;20 opening_hours: OpeningHours
 *   &#64;22 custom_region_fields: [KeyValue]
 *   &#64;24 polygon: [PolygonVertex] (structs)
 *   &#64;26 (unused)
 *   &#64;28 trigger_properties: [KeyValue]   external-region trigger properties
 * table Campaign [PropertyEntry]
 *   &#64;4  id: long = 0                     id within this message
 *   &#64;6  server_id: string
 *   &#64;8  message: string
 *   &#64;10 data: string
 *   &#64;12 handler_type: byte = 0           0 is stored as NULL
 *   &#64;14 trigger_on_exit: bool = false
 *   &#64;16 ignore_app_cooldown: bool = false
 *   &#64;18 dwelling_minutes: int = -1
 *   &#64;20 experiment_id: string
 *   &#64;22 experiment_message_id: int = -1
 *   &#64;24 campaign_start_timestamp: long = -1
 *   &#64;26 campaign_end_timestamp: long = -1
 *   &#64;28 segmentation: [SegmentationProperty]
 *   &#64;30 timespans: [Timespan]
 * table SegmentationProperty [ActionItemTable]
 *   &#64;4 key: string; &#64;6 value: string; &#64;8 property_type: byte = 0; &#64;10 operator: byte = 0;
 *   &#64;12 interval: int = -1; &#64;14 occurrences: int = -1
 * table Timespan [ScheduleEntry]
 *   &#64;4 start: long = -1; &#64;6 end: long = -1
 * table CooldownGroup [StringList]
 *   &#64;4 id: string; &#64;6 seconds: int = -1
 * table KeyValue [KeyValuePair, NotificationTag, NotificationAction]
 *   &#64;4 key: string; &#64;6 value: string
 * table OpeningHours [NotificationCounters]
 *   &#64;4 mon .. &#64;16 sun: uint = 0, one field per day from Monday
 * struct Coordinate [Coordinate] (8 bytes)
 *   latitude: float (+0); longitude: float (+4)
 * struct PolygonVertex [PolygonVertex] (12 bytes)
 *   latitude: float (+0); longitude: float (+4); match_range: float (+8)
 * </pre>
 */
public class PushMessage extends ParsedMessage {

    /**
     * Every slot number in these accessors must match the layout above. Reading the wrong slot
     * gives another field's bytes, not an error.
     */
    public int geohashGroupCount() {
        return vectorCount(4);
    }

    /**
     * Allocates a new accessor on each call. Inside a loop, use the overload that takes one to
     * reuse.
     */
    public GeohashGroup getGeohashGroup(int i) {
        return getGeohashGroup(new GeohashGroup(), i);
    }

    public GeohashGroup getGeohashGroup(GeohashGroup group, int i) {
        return vectorItem(group, 4, i);
    }

    /**
     * Index i is the position in the vector. Notifications refer to a campaign by its getId, never
     * by this index.
     */
    public int campaignCount() {
        return vectorCount(6);
    }

    public PropertyEntry getCampaign(PropertyEntry campaign, int i) {
        return vectorItem(campaign, 6, i);
    }

    /**
     * Slot 10. StringList is the accessor for the CooldownGroup table (id, seconds), not a list of
     * strings.
     */
    public int cooldownGroupCount() {
        return vectorCount(10);
    }

    /**
     * The cooldown group at index i.
     */
    public StringList getCooldownGroup(StringList group, int i) {
        return vectorItem(group, 10, i);
    }

    /**
     * Full and quick updates are separate flags. Both read false when the field is absent.
     */
    public boolean isFullUpdate() {
        return boolField(12, false);
    }

    public boolean isQuickUpdate() {
        return boolField(14, false);
    }

    /**
     * Returns -1 both when the server sends -1 and when the field is absent. Either one clears the
     * suspend interval.
     */
    public int getUpdateInterval() {
        return intField(18, -1);
    }

    /**
     * The server-side property at index i.
     */
    public KeyValuePair getProperty(int i) {
        // Always allocates a new KeyValuePair. Slot 20 holds the server-side properties, not the
        // removed pairs at slot 8.
        return vectorItem(new KeyValuePair(), 20, i);
    }
}
