package com.calravik.retail.android;

import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.support.Storage;

/**
 * Turns a matched geotrigger campaign into the geotrigger the app gets to handle.
 */
public final class GeotriggerFactory implements Storage {

    /**
     * The match id is null for a campaign that is listed rather than sent.
     */
    public Geotrigger create(CampaignNotification notification, String matchId) {
        // Each call builds a new geotrigger. The match id passes through as given.
        return new Geotrigger(notification, matchId);
    }
}
