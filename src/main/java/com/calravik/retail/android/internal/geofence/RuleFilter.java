/*
 * Holds the seven collaborators it is built with, and decides whether a notification's beacon ids
 * match any beacon in a collection. The constructor stores its arguments unchanged in public final
 * fields. matchesAny is the only method with logic, and it reads none of those fields.
 */
package com.calravik.retail.android.internal.geofence;

import android.content.Context;

import com.calravik.retail.android.internal.background.PerformanceTracer;
import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.database.NotificationStore;
import com.calravik.retail.android.internal.dispatch.DatabaseMarker;
import com.calravik.retail.android.internal.dispatch.EmptyMarker;
import com.calravik.retail.android.internal.dispatch.ServiceMarker;
import com.calravik.retail.android.internal.dispatch.StorageMarker;
import com.calravik.retail.android.internal.model.IBeacon;
import com.calravik.retail.android.internal.model.CampaignNotification;

import java.util.Collection;

public class RuleFilter implements ServiceMarker {
    public final NotificationStore notificationStore;
    public final Emitter regionStore;
    public final Context context;
    public final StorageMarker matchingService;
    public final DatabaseMarker pageReceiver;
    public final PerformanceTracer performanceTracer;
    public final EmptyMarker matchRunNotifier;

    public RuleFilter(
            final NotificationStore notificationStore,
            final Emitter regionStore,
            final StorageMarker matchingService,
            final Context context,
            final DatabaseMarker pageReceiver,
            final PerformanceTracer performanceTracer,
            final EmptyMarker matchRunNotifier) {
        this.notificationStore = notificationStore;
        this.regionStore = regionStore;
        this.context = context;
        this.matchingService = matchingService;
        this.pageReceiver = pageReceiver;
        this.performanceTracer = performanceTracer;
        this.matchRunNotifier = matchRunNotifier;
    }

    /**
     * Returns true at the first beacon whose major id equals the notification's major id and whose
     * minor id also equals the notification's. A notification with no minor id accepts any minor.
     * A notification with no major id never matches, and neither does an empty collection. For
     * example, a notification with major 5 and no minor matches beacon (5, 9); with minor 3 it
     * does not.
     */
    public final boolean matchesAny(CampaignNotification notification, Collection<IBeacon> beacons) {
        for (IBeacon beacon : beacons) {
            final int major = beacon.majorId;
            final int minor = beacon.minorId;
            // The major id is required and checked first, so the minor id alone never produces a
            // match.
            if (!notification.majorId.isEmpty() && notification.majorId.get() == major) {
                if (notification.minorId.isEmpty() || notification.minorId.get() == minor) {
                    return true;
                }
            }
        }
        return false;
    }
}
