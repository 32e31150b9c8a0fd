/*
 * Adds a name to the shared trigger fields for a silent campaign. The Parcel constructor and
 * writeToParcel handle the name after the base fields: it is read and written last.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.CampaignNotification;

/**
 * A silent campaign: nothing is shown, the app's geotrigger handler decides what happens.
 */
public final class Geotrigger extends BaseTrigger {
    public static final GeotriggerFactory FACTORY = new GeotriggerFactory();

    public final String name;

    Geotrigger(CampaignNotification notification, String matchId) {
        super(notification, matchId);
        // The name is the campaign's message with placeholders resolved, and it is null when the
        // message is null.
        this.name = resolve(notification, notification.getMessage());
    }

    Geotrigger(Parcel in) {
        super(in);
        this.name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields to match the read order in the Parcel constructor.
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        public Geotrigger createFromParcel(Parcel source) {
            return new Geotrigger(source);
        }

        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
