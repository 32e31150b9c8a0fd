/*
 * Immutable holder for one request body that reports a device's state: its id, a collection of
 * event Metadata, a location with its accuracy, optional advertising and version values,
 * segmentation key/value pairs, capability names, the device Settings and geohash timestamps.
 * Every field is public and final, and the constructor only stores what it receives. The static
 * CAPABILITIES list is built once, when the class is loaded, and can serve as a ready value for
 * the capabilities field.
 */
package com.calravik.retail.android.internal.campaign;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CampaignResponse {
    /**
     * The list holds capability names in fixed order and is read-only: add or set throws
     * UnsupportedOperationException. The initial capacity of 12 matches the count of names.
     */
    public static final List<String> CAPABILITIES;
    static {
        // Names are added in the order the list later exposes, so callers that index or iterate it
        // see this exact sequence.
        ArrayList<String> names = new ArrayList<>(12);
        names.add("version2response");
        names.add("regionExit");
        names.add("cooldownGroups");
        names.add("cooldownOverride");
        names.add("landingPage");
        names.add("resendability");
        names.add("geotrigger");
        names.add("suspend");
        names.add("applink");
        names.add("segmentationIds");
        names.add("externalRegion");
        names.add("country");
        CAPABILITIES = Collections.unmodifiableList(names);
    }

    public final String deviceId;
    public final Collection<Metadata> events;
    public final GeoPoint location;
    public final float accuracy;
    public final Option<Long> beaconNotificationVersion;
    public final Option<String> advertisingId;
    public final Option<Boolean> advertisingOptOut;
    public final Map<String, String> segmentationProperties;
    /**
     * Nothing in this class ties this collection to CAPABILITIES; any collection passed to the
     * constructor is kept as given.
     */
    public final Collection<String> capabilities;
    public final Settings updateConditions;
    public final Collection<NamedTimestamp> geohashes;
    public final Option<Boolean> privateMode;

    /**
     * Stores each argument by reference with no null checks and no copying, so later changes to a
     * passed collection or map show through these fields. The assignment order differs from the
     * parameter order, which is harmless because each final field is assigned exactly once.
     */
    public CampaignResponse(String deviceId,
                            Collection<Metadata> events,
                            GeoPoint location,
                            float accuracy,
                            Option<Long> beaconNotificationVersion,
                            Option<String> advertisingId,
                            Option<Boolean> advertisingOptOut,
                            Map<String, String> segmentationProperties,
                            Collection<String> capabilities,
                            Settings updateConditions,
                            Collection<NamedTimestamp> geohashes,
                            Option<Boolean> privateMode) {
        this.deviceId = deviceId;
        this.events = events;
        this.location = location;
        this.accuracy = accuracy;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.capabilities = capabilities;
        this.updateConditions = updateConditions;
        this.geohashes = geohashes;
        this.privateMode = privateMode;
    }

}
