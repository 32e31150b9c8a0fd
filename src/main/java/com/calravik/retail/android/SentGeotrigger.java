/*
 * Holds one sent geotrigger as an immutable record that can be passed between components inside a
 * Parcel. Every field is public and final and also has a getter. The constructor's parameters, the
 * writes in writeToParcel and the reads in CREATOR follow one sequence, so all three must change
 * together. The two string maps go through BaseTrigger.writeMap and readMap, which must stay a
 * matched pair.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A geotrigger the library has sent, as kept in its history.
 */
public final class SentGeotrigger implements Parcelable {
    /**
     * Each string field is written with writeString and read with readString, so a null value
     * comes back as null after a round trip.
     */
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String name;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String regionType;
    public final String trigger;
    /**
     * Stored by reference, not copied, as is matchPayload, so later changes to the map the caller
     * passed in show through this object even though the field is final.
     */
    public final Map<String, String> triggerProperties;
    public final int dwellingMinutes;
    /**
     * Milliseconds since the epoch.
     */
    public final long dateSent;
    /**
     * Milliseconds since the epoch, -1 while the geotrigger has not been handled.
     */
    public final long dateOpened;
    public final Map<String, String> matchPayload;

    public SentGeotrigger(String campaignId, String regionId, String matchId, String name, String data,
                          double geofenceLatitude, double geofenceLongitude, int matchRange, String regionType,
                          String trigger, Map<String, String> triggerProperties, int dwellingMinutes,
                          long dateSent, long dateOpened, Map<String, String> matchPayload) {
        // Each argument is assigned unchanged with no checks, so null maps or a negative
        // matchRange pass through as given.
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.triggerProperties = triggerProperties;
        this.dwellingMinutes = dwellingMinutes;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
        this.matchPayload = matchPayload;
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

    public String getName() {
        return name;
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

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getDateOpened() {
        return dateOpened;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    /**
     * Zero means the parcel carries no file descriptors; only strings, numbers and string maps are
     * written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The constructor's order; createFromParcel reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(campaignId);
        dest.writeString(regionId);
        dest.writeString(matchId);
        dest.writeString(name);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeInt(matchRange);
        dest.writeString(regionType);
        dest.writeString(trigger);
        // Here triggerProperties comes before dwellingMinutes, as in this constructor;
        // SentNotification puts dwellingMinutes first, so the two parcel layouts differ.
        BaseTrigger.writeMap(dest, triggerProperties);
        dest.writeInt(dwellingMinutes);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
        BaseTrigger.writeMap(dest, matchPayload);
    }

    public static final Parcelable.Creator<SentGeotrigger> CREATOR = new Parcelable.Creator<SentGeotrigger>() {
        public SentGeotrigger createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the constructor's
            // parameter order; for example the eighth read, readInt, yields matchRange because
            // writeInt(matchRange) was the eighth write.
            return new SentGeotrigger(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(),
                    BaseTrigger.readMap(in), in.readInt(), in.readLong(), in.readLong(), BaseTrigger.readMap(in));
        }

        // Parcel calls this to build a typed array when several geotriggers are read back at once.
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };
}
