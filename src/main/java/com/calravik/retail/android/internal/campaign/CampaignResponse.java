package com.calravik.retail.android.internal.campaign;

import com.calravik.retail.android.internal.model.Location2;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CampaignResponse {
    /**
     * The list holds field names in fixed order and is read-only: add or set throws
     * UnsupportedOperationException. The initial capacity of 12 matches the count of names.
     */
    public static final List<String> FIELD_NAMES;
    static {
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
        FIELD_NAMES = Collections.unmodifiableList(names);
    }

    public final String campaignKey;
    public final Collection<Metadata> entries;
    public final Location2 region;
    public final float radius;
    public final Option<Long> cooldownMillis;
    public final Option<String> title;
    public final Option<Boolean> resendable;
    public final Map<String, String> properties;
    public final Collection<String> segmentationIds;
    public final Settings settings;
    public final Collection<NamedTimestamp> regions;
    public final Option<Boolean> suspended;

    /**
     * The collections and map are stored as given rather than copied, so later changes by the
     * caller show through this object.
     */
    public CampaignResponse(String campaignKey,
                            Collection<Metadata> entries,
                            Location2 region,
                            float radius,
                            Option<Long> cooldownMillis,
                            Option<String> title,
                            Option<Boolean> resendable,
                            Map<String, String> properties,
                            Collection<String> segmentationIds,
                            Settings settings,
                            Collection<NamedTimestamp> regions,
                            Option<Boolean> suspended) {
        this.campaignKey = campaignKey;
        this.entries = entries;
        this.region = region;
        this.radius = radius;
        this.title = title;
        this.resendable = resendable;
        this.properties = properties;
        this.cooldownMillis = cooldownMillis;
        this.segmentationIds = segmentationIds;
        this.settings = settings;
        this.regions = regions;
        this.suspended = suspended;
    }

}
