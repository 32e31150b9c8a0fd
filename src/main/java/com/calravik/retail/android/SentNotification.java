/*
 * Holds one shown notification as an immutable record that can be passed between components inside
 * a Parcel. Its fields match SentGeotrigger's, except that message takes the place of name and
 * handlerType is added. The constructor's parameters, the writes in writeToParcel and the reads in
 * CREATOR follow one sequence, with dwellingMinutes before triggerProperties in all three, so
 * adding or moving a field means changing all three alike.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A notification the library has shown, as kept in its history.
 */
public final class SentNotification implements Parcelable {
    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String message;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    /**
     * Written right after matchRange and before regionType; its position in the sequence is what
     * lets it be read back into the right field.
     */
    public final String handlerType;
    public final String regionType;
    public final String trigger;
    public final int dwellingMinutes;
    /**
     * Stored by reference, not copied, as is matchPayload, so later changes to the caller's map
     * show through this object even though the field is final.
     */
    public final Map<String, String> triggerProperties;
    /**
     * Milliseconds since the epoch.
     */
    public final long dateSent;
    /**
     * Milliseconds since the epoch, -1 while the notification has not been opened.
     */
    public final long dateOpened;
    public final Map<String, String> matchPayload;

    public SentNotification(String campaignId, String regionId, String matchId, String message, String data,
                            double geofenceLatitude, double geofenceLongitude, int matchRange, String handlerType,
                            String regionType, String trigger, int dwellingMinutes,
                            Map<String, String> triggerProperties, long dateSent, long dateOpened,
                            Map<String, String> matchPayload) {
        // Each argument is assigned unchanged with no checks; null strings and maps are kept as
        // they are.
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.triggerProperties = triggerProperties;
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

    public String getMessage() {
        return message;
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

    public String getHandlerType() {
        return handlerType;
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
        dest.writeString(message);
        dest.writeString(data);
        dest.writeDouble(geofenceLatitude);
        dest.writeDouble(geofenceLongitude);
        dest.writeInt(matchRange);
        dest.writeString(handlerType);
        dest.writeString(regionType);
        dest.writeString(trigger);
        // dwellingMinutes is written before the triggerProperties map, the reverse of
        // SentGeotrigger; moving only one of these writes would shift every read that follows it.
        dest.writeInt(dwellingMinutes);
        BaseTrigger.writeMap(dest, triggerProperties);
        dest.writeLong(dateSent);
        dest.writeLong(dateOpened);
        BaseTrigger.writeMap(dest, matchPayload);
    }

    public static final Parcelable.Creator<SentNotification> CREATOR = new Parcelable.Creator<SentNotification>() {
        public SentNotification createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in parameter order: the
            // ninth read, a readString, yields handlerType and the twelfth, a readInt, yields
            // dwellingMinutes, matching the ninth and twelfth writes.
            return new SentNotification(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), BaseTrigger.readMap(in), in.readLong(), in.readLong(),
                    BaseTrigger.readMap(in));
        }

        // Parcel calls this to build a typed array when several notifications are read back at
        // once.
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
