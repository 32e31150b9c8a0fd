package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.support.PlaceholderResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * What a notification and a geotrigger share: the campaign, the region it belongs to and the
 * match that produced it.
 */
public abstract class BaseTrigger implements Parcelable {
    /**
     * Campaign and region, "campaign;region", followed by ";experiment;variant" for an experiment.
     */
    public final String id;
    public final String campaignId;
    /**
     * Empty when the campaign has no region id.
     */
    public final String regionId;
    /**
     * Null when the trigger was not sent, for example in the list of nearest triggers.
     */
    public final String matchId;
    /**
     * Not final: the notification filter may replace it through setData.
     */
    public String data;
    /**
     * NaN when the region has no centre.
     */
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    /**
     * In metres, -1 when none.
     */
    public final int matchRange;
    /**
     * "geofence", "beacon" or "external".
     */
    public final String regionType;
    /**
     * "enter", "exit" or "dwelling".
     */
    public final String trigger;
    public final int dwellingMinutes;
    public final Map<String, String> triggerProperties;
    public final Map<String, String> matchPayload;
    /**
     * The library's own id of the campaign in this region, -1 when unknown.
     */
    public final int internalId;
    /**
     * A flagged trigger is left marked as offered when the app's result comes back.
     */
    public boolean flagged;

    /**
     * The maps are stored as given, not copied.
     */
    public BaseTrigger(String id, String campaignId, String regionId, String matchId, String data,
                       double geofenceLatitude, double geofenceLongitude, int matchRange, String regionType,
                       String trigger, int dwellingMinutes, Map<String, String> triggerProperties,
                       Map<String, String> matchPayload, int internalId) {
        this.id = id;
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.triggerProperties = triggerProperties;
        this.matchPayload = matchPayload;
        this.internalId = internalId;
        this.flagged = false;
    }

    /**
     * Takes over a matched campaign; the payload is the match's attributes and placeholders in
     * the data are resolved.
     */
    BaseTrigger(CampaignNotification notification, String matchId) {
        // When a campaign has 5 dwelling minutes and is also set to trigger on exit, the trigger
        // is "dwelling". With no region id the region id becomes "", and with no location both
        // coordinates become NaN.
        this(notification.getUniqueId(),
                notification.getCampaignId(),
                notification.getRegionId().getOrElse(""),
                matchId,
                resolve(notification, notification.data),
                notification.getLocation().isDefined() ? notification.getLocation().get().latitude : Double.NaN,
                notification.getLocation().isDefined() ? notification.getLocation().get().longitude : Double.NaN,
                notification.getMatchRange().getOrElse(-1),
                notification.getRegionType().typeName,
                // Dwelling takes precedence over exit, as in NotificationStatus.
                notification.getDwellingMinutes() > 0 ? "dwelling" : notification.isTriggerOnExit() ? "exit" : "enter",
                notification.getDwellingMinutes(),
                notification.triggerProperties,
                notification.getAttributes(),
                notification.internalId);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    BaseTrigger(Parcel in) {
        // Reads must follow writeToParcel's order exactly. A subclass reads its own fields after
        // this constructor returns.
        this.id = in.readString();
        this.campaignId = in.readString();
        this.regionId = in.readString();
        this.matchId = in.readString();
        this.data = in.readString();
        this.geofenceLatitude = in.readDouble();
        this.geofenceLongitude = in.readDouble();
        this.matchRange = in.readInt();
        this.regionType = in.readString();
        this.trigger = in.readString();
        this.dwellingMinutes = in.readInt();
        this.triggerProperties = readMap(in);
        this.matchPayload = readMap(in);
        this.internalId = in.readInt();
        // Carried as an int, 1 for true and 0 for false.
        this.flagged = in.readInt() != 0;
    }

    /**
     * A null template stays null.
     */
    static String resolve(CampaignNotification notification, String template) {
        if (template == null) {
            return null;
        }
        // Placeholders are resolved against the region id, the region label, the campaign's
        // properties and the match attributes.
        return PlaceholderResolver.resolve(template, notification.getRegionId().getOrElse(""),
                notification.getRegionLabel(), notification.getProperties(), notification.getAttributes());
    }

    /**
     * Writes the size, -1 for null, then each key and value.
     */
    static void writeMap(Parcel dest, Map<String, String> map) {
        // Writing -1 lets readMap give back null rather than an empty map. For example, {a=1} is
        // written as 1, "a", "1".
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Reads what writeMap wrote. A negative size gives null and a size of 0 gives an empty map. If
     * a key repeats, the later value wins.
     */
    static HashMap<String, String> readMap(Parcel source) {
        final int size = source.readInt();
        if (size < 0) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before the value, in the
            // order writeMap wrote them.
            map.put(source.readString(), source.readString());
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getData() {
        return data;
    }

    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    public int getMatchRange() {
        return matchRange;
    }

    public String getRegionType() {
        return regionType;
    }

    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    public int getInternalId() {
        return internalId;
    }

    /**
     * Two triggers are equal when they stand for the same match of the same campaign, so a copy
     * read back from a parcel equals its original.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseTrigger other = (BaseTrigger) o;
        // The campaign id, data and flag are not compared. Two triggers that differ only in data
        // are therefore equal. A null match id equals only another null.
        return internalId == other.internalId
                && (id == null ? other.id == null : id.equals(other.id))
                && (matchId == null ? other.matchId == null : matchId.equals(other.matchId));
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal triggers get equal hash codes.
        int result = internalId;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (matchId != null ? matchId.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Subclasses write their own fields after these, in the order their Parcel constructor reads
     * them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(campaignId);
        dest.writeString(regionId);
        dest.writeString(matchId);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeInt(matchRange);
        dest.writeString(regionType);
        dest.writeString(trigger);
        dest.writeInt(dwellingMinutes);
        writeMap(dest, triggerProperties);
        writeMap(dest, matchPayload);
        dest.writeInt(internalId);
        // Written last, matching the last read in the Parcel constructor.
        dest.writeInt(flagged ? 1 : 0);
    }
}
