/*
 * Holds the stores, receivers, services, Android context and wake-lock factory that a beacon
 * matching run needs, and checks a notification against beacon trigger maps. The constructor only
 * copies its six arguments into public, mutable fields. matchesAny is the single piece of logic;
 * it reads nothing but its arguments.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.StorageMarker;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.api.Reporter;
import com.calravik.retail.android.internal.support.Lockable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BeaconMatcher implements ExternalRegionMatcher {

    public Reporter notificationStore;

    public Emitter regionStore;

    public DatabaseMarker contextualPageReceiver;

    public StorageMarker matchingService;

    public Context context;

    public Lockable wakeLockFactory;



    /**
     * Starts as the shared list from Collections.emptyList, which rejects add calls, so callers
     * must assign a new list rather than add to it.
     */
    public List<CampaignNotification> pendingMatches = Collections.emptyList();


    public BeaconMatcher(Reporter notificationStore, Emitter regionStore, DatabaseMarker contextualPageReceiver,
                         StorageMarker matchingService, Context context, Lockable wakeLockFactory) {
        this.notificationStore = notificationStore;
        this.regionStore = regionStore;
        this.contextualPageReceiver = contextualPageReceiver;
        this.matchingService = matchingService;
        this.context = context;
        this.wakeLockFactory = wakeLockFactory;
    }



    /**
     * Stops at the first map equal to notification.triggerProperties and returns true; an empty
     * triggers collection returns false. Map.equals needs exactly the same key/value pairs, so a
     * notification with {uuid:A, major:1} does not match a beacon map {uuid:A, major:1, minor:2}.
     */
    public final boolean matchesAny(CampaignNotification notification, Collection<? extends Map<String, String>> triggers) {
        for (Map<String, String> map : triggers) {
            if (notification.triggerProperties.equals(map)) {
                return true;
            }
        }
        return false;
    }


}
