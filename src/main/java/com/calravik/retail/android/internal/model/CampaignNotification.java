/*
 * Holds one campaign notification: its campaign and region ids, an optional point or beacon
 * major/minor pair, the message, timing and dwelling rules, cooldown groups, segmentation data and
 * experiment details. Every field except attributes and cachedId is final and is set once in the
 * constructor. getBaseId and getUniqueId build the string key, and getRegionType chooses the
 * region kind from triggerProperties and majorId. NotificationStatus reads these getters to build
 * a match report. equals and hashCode let instances be compared and kept in hash-based
 * collections.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.util.Option;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CampaignNotification {
    /**
     * The properties and triggerProperties maps are kept here, but like attributes they take no
     * part in equals or hashCode; triggerProperties still decides getRegionType.
     */
    public CampaignNotification(final String campaignId, final Option<String> regionId, final Option<GeoPoint> location,
                        final Option<Integer> majorId, final Option<Integer> minorId, final String message,
                        final List<Timespan> timespans, final String data, final String regionLabel, final Option<Integer> matchRange,
                        final boolean triggerOnExit, final int dwellingMinutes, final List<Cooldown> cooldownGroups,
                        final boolean landingPageNotification, final boolean geoTrigger, final boolean isAppLinkNotification,
                        final boolean isContextualPage, final List<String> segmentationIds, final List<SegmentationProperty> segmentationProperties, final int internalId,
                        final Option<String> experimentId, final Option<Integer> variantId, final Map<String, String> properties, final Map<String, String> triggerProperties, final boolean isPolygon) {

        // Only location is passed to PlotHelpers.requireNonNull. Every other argument, the lists
        // and maps included, is stored by reference as given, so the caller's collections stay
        // shared with this object.
        PlotHelpers.requireNonNull(location);

        this.campaignId = campaignId;
        this.regionId = regionId;
        this.location = location;
        this.majorId = majorId;
        this.minorId = minorId;
        this.message = message;
        this.timespans = timespans;
        this.data = data;
        this.regionLabel =  regionLabel;
        this.matchRange = matchRange;
        this.triggerOnExit = triggerOnExit;
        this.dwellingMinutes = dwellingMinutes;
        this.cooldownGroups = cooldownGroups;
        this.landingPageNotification = landingPageNotification;
        this.geotrigger = geoTrigger;
        this.appLinkNotification = isAppLinkNotification;
        this.contextualPage = isContextualPage;
        this.segmentationIds = segmentationIds;
        this.segmentationProperties = segmentationProperties;
        this.internalId = internalId;
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.properties = properties;
        this.triggerProperties = triggerProperties;
        this.isPolygon = isPolygon;

        // attributes is the only map created here rather than passed in. Each instance starts with
        // its own empty HashMap, which callers fill through getAttributes.
        this.attributes = new HashMap<>();
    }

    /**
     * Null until getUniqueId fills it. The field is public, so a value written here from outside
     * is what getUniqueId and toString return from then on.
     */
    public String cachedId;

    public String getCampaignId() { return this.campaignId; }

    /**
     * Message properties
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    public int getDwellingMinutes() { return this.dwellingMinutes; }

    public Option<String> getExperimentId() { return this.experimentId; }

    /**
     * With both an experiment and a variant the result is "campaign;region;experiment;variant", for
     * example "c1;r9;e7;2". Otherwise it is the base id "c1;r9". The result is fixed after the
     * first call.
     */
    public String getUniqueId() {
        // Null means the id has not been built yet. The first call stores it, and later calls and
        // toString reuse the stored text.
        if (this.cachedId == null) {
            // Both parts must be present. With experimentId "e7" but no variantId, the result
            // falls back to getBaseId, for example "c1;r9".
            if (this.experimentId.isEmpty() || this.variantId.isEmpty()) {
                this.cachedId = this.getBaseId();
            } else {
                // Builds the same prefix as getBaseId, including its placeholder for an absent
                // region, before the experiment and variant are appended.
                String baseId  = this.campaignId + ";" + this.regionId.getOrElse("00000000000000000000000000000000");
                // get is reached only after both Options were found non-empty above; the Integer
                // variant 2 is appended as the text "2".
                this.cachedId = baseId + ";" + this.experimentId.get() + ";" + this.variantId.get();
            }
        }
        return this.cachedId;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final CampaignNotification notification = (CampaignNotification) o;

        // Primitive fields are compared first as a cheap early exit, and reference fields follow,
        // each with its own null-safe check. properties, triggerProperties, attributes and
        // cachedId are never compared, so two notifications that differ only in those are equal.
        if(this.internalId != notification.internalId) {
            return false;
        }
        if(this.triggerOnExit != notification.triggerOnExit) {
            return false;
        }
        if(this.dwellingMinutes != notification.dwellingMinutes) {
            return false;
        }
        if (this.landingPageNotification != notification.landingPageNotification) {
            return false;
        }
        if (this.appLinkNotification != notification.appLinkNotification) {
            return false;
        }
        if (this.geotrigger != notification.geotrigger) {
            return false;
        }
        if(this.contextualPage != notification.contextualPage) {
            return false;
        }
        if(this.campaignId != null ? !this.campaignId.equals(notification.campaignId) : notification.campaignId != null) {
            return false;
        }
        if(this.regionId != null ? !this.regionId.equals(notification.regionId) : notification.regionId != null) {
            return false;
        }
        if(this.matchRange != null ? !this.matchRange.equals(notification.matchRange) : notification.matchRange != null) {
            return false;
        }
        if(this.message != null ? !this.message.equals(notification.message) : notification.message != null) {
            return false;
        }
        if(this.timespans != null ? !this.timespans.equals(notification.timespans) : notification.timespans != null) {
            return false;
        }
        if(this.data != null ? !this.data.equals(notification.data) : notification.data != null) {
            return false;
        }
        if(this.regionLabel != null ? !this.regionLabel.equals(notification.regionLabel) : notification.regionLabel != null) {
            return false;
        }
        // List.equals compares element by element in order. Cooldown groups therefore match only
        // when Cooldown.equals holds at each index, and the same groups in a different order make
        // the notifications unequal.
        if(this.cooldownGroups != null ?
                !this.cooldownGroups.equals(notification.cooldownGroups) :
                notification.cooldownGroups != null) {
            return false;
        }
        if(this.segmentationIds != null ?
                !this.segmentationIds.equals(notification.segmentationIds) : notification.segmentationIds != null) {
            return false;
        }
        if(this.segmentationProperties != null ?
                !this.segmentationProperties.equals(notification.segmentationProperties) :
                notification.segmentationProperties != null) {
            return false;
        }
        if(this.location != null ? !this.location.equals(notification.location) : notification.location != null) {
            return false;
        }
        if(this.majorId != null ? !this.majorId.equals(notification.majorId) : notification.majorId != null) {
            return false;
        }
        if(this.minorId != null ? !this.minorId.equals(notification.minorId) : notification.minorId != null) {
            return false;
        }
        if(this.experimentId != null ? !this.experimentId.equals(notification.experimentId) : notification.experimentId != null) {
            return false;
        }
        if(this.isPolygon != notification.isPolygon) {
            return false;
        }
        // variantId is checked last, so its null-safe comparison is returned directly.
        return this.variantId != null ? this.variantId.equals(notification.variantId) : notification.variantId == null;
    }

    @Override
    public int hashCode() {
        // Folds the same 23 fields that equals compares into a chain with multiplier 31, with
        // booleans adding 1 or 0. Because of this, equal notifications get equal hashes.
        int result = this.campaignId != null ? this.campaignId.hashCode() : 0;
        result = 31 * result + (this.regionId != null ? this.regionId.hashCode() : 0);
        result = 31 * result + this.internalId;
        result = 31 * result + (this.message != null ? this.message.hashCode() : 0);
        result = 31 * result + (this.timespans != null ? this.timespans.hashCode() : 0);
        result = 31 * result + (this.data != null ? this.data.hashCode() : 0);
        result = 31 * result + (this.regionLabel != null ? this.regionLabel.hashCode() : 0);
        // matchRange adds its wrapped value, or 0 when empty, rather than the Option's own hash.
        result = 31 *result + this.matchRange.getOrElse(0);
        result = 31 * result + (this.triggerOnExit ? 1 : 0);
        result = 31 * result + this.dwellingMinutes;
        result = 31 * result + (this.cooldownGroups != null ? this.cooldownGroups.hashCode() : 0);
        result = 31 * result + (this.landingPageNotification ? 1 : 0);
        result = 31 * result + (this.appLinkNotification ? 1 : 0);
        result = 31 * result + (this.geotrigger ? 1 : 0);
        result = 31 * result + (this.contextualPage ? 1 : 0);
        result = 31 * result + (this.segmentationIds != null ? this.segmentationIds.hashCode() : 0);
        result = 31 * result + (this.segmentationProperties != null ? this.segmentationProperties.hashCode() : 0);
        result = 31 * result + (this.location != null ? this.location.hashCode() : 0);
        result = 31 * result + (this.majorId != null ? this.majorId.hashCode() : 0);
        result = 31 * result + (this.minorId != null ? this.minorId.hashCode() : 0);
        result = 31 * result + (this.experimentId != null ? this.experimentId.hashCode() : 0);
        result = 31 * result + (this.variantId != null ? this.variantId.hashCode() : 0);
        result = 31 * result + (this.isPolygon ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Notification{");
        // Calling getUniqueId here fills cachedId as a side effect, so printing an instance also
        // caches its id. The campaign and region ids appear only inside this id.
        sb.append("id='").append(this.getUniqueId()).append('\'');
        sb.append(", location=").append(PlotHelpers.optionToString(this.location));
        sb.append(", majorId=").append(PlotHelpers.optionToString(this.majorId));
        sb.append(", minorId=").append(PlotHelpers.optionToString(this.minorId));
        sb.append(", message='").append(this.message).append('\'');
        sb.append(", timespans=").append(PlotHelpers.collectionToString(this.timespans));
        sb.append(", data='").append(this.data).append('\'');
        sb.append(", regionLabel='").append(this.regionLabel).append('\'');
        sb.append(", matchRange='").append(PlotHelpers.optionToString(this.matchRange)).append('\'');
        sb.append(", triggerOnExit='").append(this.triggerOnExit).append('\'');
        sb.append(", dwellingMinutes='").append(this.dwellingMinutes).append('\'');
        sb.append(", cooldownGroups='").append(PlotHelpers.collectionToString(this.cooldownGroups)).append('\'');
        sb.append(", landingPageNotification='").append(this.landingPageNotification).append('\'');
        sb.append(", geotrigger='").append(this.geotrigger).append('\'');
        sb.append(", isAppLinkNotification='").append(this.appLinkNotification).append('\'');
        sb.append(", isContextualPage ='").append(this.contextualPage).append('\'');
        sb.append(", segmentationIds='").append(PlotHelpers.collectionToString(this.segmentationIds)).append('\'');
        sb.append(", segmentationProperties='").append(PlotHelpers.collectionToString(this.segmentationProperties)).append('\'');
        // triggerProperties is printed, but properties, attributes and internalId are not.
        sb.append(", triggerProperties='").append(PlotHelpers.mapToString(this.triggerProperties)).append('\'');
        sb.append(", isPolygon='").append(this.isPolygon).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * NotificationStatus resolves placeholders in this text and uses it as the geofence name when
     * regionLabel gives nothing.
     */
    public final String message;

    public String getMessage() {
        return this.message;
    }


    /*
     * ID of the region associated with this notification.
     */
    public final Option<String> regionId;

    public Option<String> getRegionId() {
        return this.regionId;
    }

    /**
     * Never null after construction, but it may be empty. When it is empty, NotificationStatus
     * stores NaN coordinates.
     */
    public final Option<GeoPoint> location;

    public Option<GeoPoint> getLocation() {
        return this.location;
    }

    /**
     * When triggerProperties is empty, a defined majorId makes getRegionType return BEACON.
     */
    public final Option<Integer> majorId;

    public final Option<Integer> minorId;

    /**
     * First choice for the geofence name in NotificationStatus, where it is cut to 65 characters
     * plus an ellipsis.
     */
    public final String regionLabel;

    public String getRegionLabel() {
        return this.regionLabel;
    }

    // Notifications with trigger properties are external, otherwise a major id means a beacon
    public RegionType getRegionType() {
        // Trigger properties are checked before majorId, so a notification with both trigger
        // properties and a majorId is EXTERNAL, not BEACON.
        if (!this.triggerProperties.isEmpty()) {
            return RegionType.EXTERNAL;
        }
        if (this.majorId.isDefined()) {
            return RegionType.BEACON;
        }
        return RegionType.GEOFENCE;
    }

    public final Option<Integer> matchRange;

    public Option<Integer> getMatchRange() {
        return this.matchRange;
    }

    /**
     * NotificationStatus reports the trigger type "exit" for this flag only when dwellingMinutes
     * is zero or less.
     */
    public final boolean triggerOnExit;

    public boolean isTriggerOnExit() {
        return this.triggerOnExit;
    }

    /**
     * A value above zero makes NotificationStatus report the trigger type "dwelling", whatever
     * triggerOnExit says.
     */
    public final int dwellingMinutes;

    /**
     * When no region is set, a fixed all-zero placeholder takes its place, so the id always has
     * the "campaign;region" shape.
     */
    public String getBaseId() {
        // The parts are joined with a semicolon, so campaign "c1" and region "r9" give "c1;r9".
        // getUniqueId returns this text whenever the experiment or the variant is absent.
        return this.campaignId + ";" + this.regionId.getOrElse("00000000000000000000000000000000");
    }

    // group, cooldown
    public final List<Cooldown> cooldownGroups;

    public final boolean geotrigger;

    public final boolean landingPageNotification;

    public final boolean appLinkNotification;

    public final boolean contextualPage;

    /**
     * These lists are stored as passed in and compared in order by equals, so the same elements in
     * another order make a different notification.
     */
    public final List<Timespan> timespans;

    public final List<String> segmentationIds;

    public final List<SegmentationProperty> segmentationProperties;

    /**
     * Kept, compared and printed as a plain string; this class never parses it.
     */
    public final String data;

    /**
     * The notification's internal id: its row id, which filter and geotrigger results refer to.
     */
    public final int internalId;

    /**
     * The experiment associated to this notification.
     */
    public final Option<String> experimentId;

    /**
     * The variant of the experiment associated to this notification.
     */
    public final Option<Integer> variantId;

    /**
     * Key value pairs holding information about the trigger.
     */
    public final Map<String, String> triggerProperties;

    /**
     * Boolean, set to true if it's part of a polygon
     */
    public final boolean isPolygon;


    /**
     * The properties associated to this notification.
     */
    public final Map<String, String> properties;


    /*
     * Additional Attributes
     */
    public Map<String, String> attributes;

    /**
     * Returns the live map, not a copy. Entries a caller puts here are what NotificationStatus
     * later hands to PlaceholderResolver.
     */
    public Map<String, String> getAttributes() { return this.attributes; }

    /**
     * The first part of every id built by getBaseId and getUniqueId.
     */
    public final String campaignId;

}
