/*
 * Extends the shared trigger with what a shown notification needs: the experiment, the message,
 * the handler type, the icon, colour and sound settings, and an optional app-built Notification.
 * It has three constructors: a public one taking every field, one that takes over a matched
 * campaign, and one that reads a parcel. writeToParcel appends these fields after the base fields,
 * and the Parcel constructor reads them back in that same order, so instances can travel in intent
 * extras. The message, data, title, group, sound and notification stay writable so the app's
 * filter can change them.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.model.CampaignNotification;

import java.util.Collections;
import java.util.Map;

/**
 * A notification about to be shown, as the app's notification filter sees it. The filter may
 * change the message and data, or attach its own {@link Notification} to show instead.
 */
public final class FilterableNotification extends BaseTrigger {
    /**
     * Shared instance whose create method builds the notification from a matched campaign.
     */
    public static final FilterableNotificationFactory FACTORY = new FilterableNotificationFactory();

    /**
     * Null when the campaign is not part of an experiment.
     */
    public final String experimentId;
    /**
     * -1 when the campaign is not part of an experiment.
     */
    public final int experimentMessageNumber;
    public String message;
    /**
     * "landingPage", "applink" or "default".
     */
    public final String handlerType;
    /**
     * 0 means the app's icon.
     */
    public final int notificationSmallIcon;
    public final int notificationAccentColor;
    /**
     * The title, group and sound are public and mutable with no setter. The campaign constructor
     * never sets them, so they stay null there.
     */
    public String notificationTitle;
    public String notificationGroup;
    public String notificationSound;
    public final Map<String, String> customRegionFields;
    /**
     * Null until the app's filter attaches its own notification.
     */
    public Notification notification;

    /**
     * The match range, trigger properties and internal id are not part of this constructor; they
     * are left at -1, empty and -1.
     */
    public FilterableNotification(String campaignId, String id, String experimentId, int experimentMessageNumber,
                                  String matchId, String message, String data, double geofenceLatitude,
                                  double geofenceLongitude, String regionId, String handlerType, String trigger,
                                  int dwellingMinutes, int notificationSmallIcon, int notificationAccentColor,
                                  String regionType, String notificationTitle, String notificationGroup,
                                  String notificationSound, Map<String, String> matchPayload,
                                  Map<String, String> customRegionFields) {
        // With the internal id fixed at -1, equals for these instances rests on id and matchId
        // alone.
        super(id, campaignId, regionId, matchId, data, geofenceLatitude, geofenceLongitude, -1, regionType, trigger,
                dwellingMinutes, Collections.<String, String>emptyMap(), matchPayload, -1);
        this.experimentId = experimentId;
        this.experimentMessageNumber = experimentMessageNumber;
        this.message = message;
        this.handlerType = handlerType;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
        this.notificationTitle = notificationTitle;
        this.notificationGroup = notificationGroup;
        this.notificationSound = notificationSound;
        this.customRegionFields = customRegionFields;
    }

    /**
     * The message is resolved against the same region id, label, properties and attributes as the
     * data. A missing experiment gives null and -1.
     */
    FilterableNotification(CampaignNotification notification, String matchId, int smallIcon, int accentColor) {
        super(notification, matchId);
        this.experimentId = notification.getExperimentId().getOrElse(null);
        this.experimentMessageNumber = notification.variantId.getOrElse(-1);
        this.message = resolve(notification, notification.getMessage());
        // Landing page wins over app link: a campaign with both flags set gets "landingPage", and
        // one with neither gets "default".
        this.handlerType = notification.landingPageNotification ? "landingPage"
                : notification.appLinkNotification ? "applink" : "default";
        this.notificationSmallIcon = smallIcon;
        this.notificationAccentColor = accentColor;
        // The same properties map the placeholder resolver used.
        this.customRegionFields = notification.getProperties();
    }

    /**
     * Reads the base fields first through super(in), then these fields in exactly the order
     * writeToParcel writes them.
     */
    FilterableNotification(Parcel in) {
        super(in);
        this.experimentId = in.readString();
        this.experimentMessageNumber = in.readInt();
        this.message = in.readString();
        this.handlerType = in.readString();
        this.notificationSmallIcon = in.readInt();
        this.notificationAccentColor = in.readInt();
        this.notificationTitle = in.readString();
        this.notificationGroup = in.readString();
        this.notificationSound = in.readString();
        this.customRegionFields = readMap(in);
        // Uses Notification's class loader. A null written by writeToParcel comes back as null.
        this.notification = in.readParcelable(Notification.class.getClassLoader());
    }

    public String getExperimentId() {
        return experimentId;
    }

    public int getExperimentMessageNumber() {
        return experimentMessageNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    public Map<String, String> getCustomRegionFields() {
        return customRegionFields;
    }

    /**
     * The app's own notification, or null to let the library build one.
     */
    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come first because the Parcel constructor calls super(in) before reading anything
        // else. A new field needs the same position here and there.
        super.writeToParcel(dest, flags);
        dest.writeString(experimentId);
        dest.writeInt(experimentMessageNumber);
        dest.writeString(message);
        dest.writeString(handlerType);
        dest.writeInt(notificationSmallIcon);
        dest.writeInt(notificationAccentColor);
        dest.writeString(notificationTitle);
        dest.writeString(notificationGroup);
        dest.writeString(notificationSound);
        writeMap(dest, customRegionFields);
        // Written last and may be null.
        dest.writeParcelable(notification, flags);
    }

    /**
     * Lets getParcelableArrayListExtra rebuild the instances on the receiving side.
     */
    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        public FilterableNotification createFromParcel(Parcel source) {
            return new FilterableNotification(source);
        }

        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
