/*
 * Declares two calls that take a set of events along with an optional advertising id, opt-out
 * flag, token and plot context, and a map of segmentation properties.
 * storeEventsAndLoadNotifications also receives a location with its accuracy, an optional beacon
 * notification version, beacon support, the trigger source, battery level and charging state,
 * network type, metered and roaming flags, and timestamped geohashes, and it takes a Before hook.
 * storeEvents takes an After hook instead.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the backend, with or without a data update; groups the nested Before and After
 * marker interfaces, which have no members.
 */
public interface Hooks {

    void storeEventsAndLoadNotifications(Set<Event> events, GeoPoint location, float accuracy, Option<Long> beaconNotificationVersion, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, Before hook, Option<String> token, boolean supportsBeacons, TriggerSource trigger, int batteryLevel, boolean charging, String networkType, boolean metered, boolean roaming, Collection<NamedTimestamp> geohashes, Option<PlotContext> plotContext);

    void storeEvents(Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, After hook, Option<String> token, Option<PlotContext> plotContext);

    interface Before {

    }

    interface After {

    }
}
