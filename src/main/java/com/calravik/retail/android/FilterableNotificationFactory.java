package com.calravik.retail.android;

import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.support.Settings;

/**
 * Turns a matched campaign into the notification the app gets to see.
 */
public final class FilterableNotificationFactory implements Settings {

    /**
     * The match id is null for a campaign that is listed rather than sent.
     */
    public FilterableNotification create(CampaignNotification notification, String matchId, int smallIcon, int accentColor) {
        // Each call builds a new notification. The icon and accent colour pass through unchanged.
        return new FilterableNotification(notification, matchId, smallIcon, accentColor);
    }
}
