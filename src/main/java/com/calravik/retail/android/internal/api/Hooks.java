package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the backend, with or without a data update; groups the nested Before and After
 * marker interfaces, which have no members.
 */
public interface Hooks {

    void storeEventsAndLoadNotifications(Set<Event> events, Location2 location, float beaconRange, Option<Long> dwellTime, Option<String> updateCallback, Option<Boolean> updates, Map<String, String> updateHeaders, Before before, Option<String> token, boolean updateHistoryMask, TriggerType2 context, int notificationPermission, boolean filterRateLimit, String updatePerform, boolean beaconDebounceHasHistory, boolean updateExpired, Collection<NamedTimestamp> updatePatches, Option<PlotContext> callback);

    void storeEvents(Set<Event> events, Option<String> advertisingId, Option<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, After returnCallback, Option<String> token, Option<PlotContext> tape);

    interface Before {

    }

    interface After {

    }
}
