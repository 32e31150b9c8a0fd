/*
 * Builds a flat, printable report of one notification match. The main constructor derives every
 * field from a CampaignNotification, a measured distance and a reason: it resolves placeholders in
 * the message, picks a display name, rounds the distance and maps the dwelling and exit settings
 * to a trigger type. The second constructor takes each value ready-made, with the coordinates
 * given as text. equals and hashCode cover all fifteen fields, including the mutable distance,
 * lastReceived and reason.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.PlaceholderResolver;
import com.calravik.retail.android.internal.util.Option;

/**
 * Status of a notification match.
 * <li> id - Unique identifier of the notification.
 * <li> geofenceName - Region label of the notification, falling back to its message and finally its id.
 * <li> distance - Distance to the location, rounded.
 * <li> regionType - Type of the region: {@link RegionType#BEACON}/{@link RegionType#GEOFENCE}/{@link RegionType#EXTERNAL}.
 * <li> message - Notification message with its placeholders resolved.
 * <li> regionId - Region id associated to the notification.
 * <li> campaignId - Campaign id associated to the notification.
 * <li> experimentId - Experiment id associated to the notification, empty when there is none.
 * <li> triggerType - Type of the trigger: `enter`/`exit`/`dwelling`.
 * <li> reason - Reason of the status.
 * <li> matchRun - Number of the match.
 * <li> matchRange - Match range of the notification.
 */
public final class NotificationStatus {

    public NotificationStatus(final CampaignNotification notification,
            final double distance,
            final String reason) {
        // Placeholders are resolved against the region id, label, properties and the
        // notification's live attributes map. An absent region id is passed as an empty string.
        final String resolvedMessage =
                PlaceholderResolver.resolve(notification.getMessage(),
                        notification.getRegionId().getOrElse(""),
                        notification.getRegionLabel(),
                        notification.getProperties(),
                        notification.getAttributes());

        // getUniqueId also stores the id in the notification's cachedId.
        this.id = notification.getUniqueId();
        // resolveGeofenceName reads only its argument, so it does not depend on the fields of this
        // object that are not assigned yet.
        this.geofenceName = this.resolveGeofenceName(notification);
        // Math.round gives the nearest long, rounding halves up, and the result is cast to int. So
        // 12.5 becomes 13, 12.49 becomes 12, and a NaN distance becomes 0.
        this.distance = (int)Math.round(distance);
        this.regionType = notification.getRegionType();
        this.message = resolvedMessage;
        this.regionId = notification.getRegionId();
        this.campaignId = notification.getCampaignId();
        this.experimentId = notification.getExperimentId().getOrElse(""); //"" means no experiment

        // Dwelling wins over exit: with dwellingMinutes 5 and triggerOnExit true the type is
        // "dwelling". The type stays "enter" only with zero or fewer minutes and triggerOnExit
        // false.
        String triggerType = "enter";
        if (notification.getDwellingMinutes() > 0) { //Dwelling
            triggerType = "dwelling";
        } else if (notification.isTriggerOnExit()) { //Exit
            triggerType = "exit";
        }
        this.triggerType = triggerType;
        this.reason = reason;
        this.matchRange = notification.getMatchRange();
        // This constructor always sets the run number to 1; only the second constructor accepts
        // another value.
        this.matchRun = 1;

        // Without a location both coordinates become NaN. Double.equals treats NaN as equal to
        // NaN, so two such statuses still match on their coordinates.
        if(notification.getLocation().isDefined()){
            this.latitude = notification.getLocation().get().getLatitude();
            this.longitude = notification.getLocation().get().getLongitude();
        }else{
            this.latitude = Double.NaN;
            this.longitude = Double.NaN;
        }
    }

    /**
     * Tries regionLabel, then message, then the unique id, moving on whenever
     * PlotHelpers.isNullOrEmpty reports the truncated value as missing. For example, a null label
     * with the message "Welcome" gives "Welcome".
     */
    public final String resolveGeofenceName(final CampaignNotification notification) {
        String value = truncateLabel(notification.regionLabel);

        if(PlotHelpers.isNullOrEmpty(value)) {
            value = truncateLabel(notification.message);
        }

        if(PlotHelpers.isNullOrEmpty(value)) {
            value = truncateLabel(notification.getUniqueId());
        }

        return value;
    }

    /**
     * A label of up to 65 characters is returned unchanged. A longer one keeps its first 65
     * characters plus the ellipsis, so a 100-character label becomes 66 characters. Null or empty
     * input is returned as it is.
     */
    private static String truncateLabel(final String label) {
        if(!PlotHelpers.isNullOrEmpty(label)) {
            if(label.length() <= MAX_STATUS_LOCATION_ID_LENGTH) {
                return label;
            } else {
                return label.substring(0, MAX_STATUS_LOCATION_ID_LENGTH) + ELLIPSIS;
            }
        }
        return label;
    }

    /**
     * A single character, so truncation adds one character, not three.
     */
    private static final String ELLIPSIS = "\u2026";
    private static final int MAX_STATUS_LOCATION_ID_LENGTH = 65;

    public final String id;

    public final String geofenceName;

    /**
     * Not final, and it takes part in equals and hashCode. Change it only before the status is
     * stored in a hash-based collection.
     */
    public Integer distance;

    public final RegionType regionType;

    public final String message;

    public final Option<String> regionId;

    public final String campaignId;

    public final String experimentId;

    public final String triggerType;

    /**
     * Neither constructor sets it, so it starts as null. Like distance and reason, it affects
     * equals and hashCode.
     */
    public String lastReceived;

    public String reason;

    /**
     * Set to 1 by the notification constructor; the second constructor can carry any value.
     */
    public final int matchRun;

    public final Option<Integer> matchRange;

    /**
     * A boxed Double; the notification constructor stores NaN here when the notification has no
     * location.
     */
    public final Double latitude;

    public final Double longitude;

    /**
     * Takes every field ready-made and leaves lastReceived null. Double.valueOf parses the
     * coordinates, so the text "NaN" that toString prints for a missing location parses back. Null
     * input throws a NullPointerException, and unparsable text throws a NumberFormatException.
     */
    public NotificationStatus(final String id, final String geofenceName, final Integer distance,
            final RegionType regionType, final String message,
            final Option<String> regionId, final String campaignId, final String experimentId,
            final String triggerType, final String reason,
            final int matchRun, final Option<Integer> matchRange, String latitude, String longitude) {
        this.id = id;
        this.geofenceName = geofenceName;
        this.distance = distance;
        this.regionType = regionType;
        this.message = message;
        this.regionId = regionId;
        this.campaignId = campaignId;
        this.experimentId = experimentId;
        this.triggerType = triggerType;
        this.reason = reason;
        this.matchRun = matchRun;
        this.matchRange = matchRange;
        this.latitude = Double.valueOf(latitude);
        this.longitude = Double.valueOf(longitude);
    }


    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        final NotificationStatus that = (NotificationStatus) o;

        // matchRun is compared first, and then each reference field null-safely, lastReceived and
        // reason included.
        if(this.matchRun != that.matchRun) {
            return false;
        }
        if(this.id != null ? !this.id.equals(that.id) : that.id != null) {
            return false;
        }
        if(this.geofenceName != null ? !this.geofenceName.equals(that.geofenceName) : that.geofenceName != null) {
            return false;
        }
        if(this.distance != null ? !this.distance.equals(that.distance) : that.distance != null) {
            return false;
        }
        if(this.regionType != null ? !this.regionType.equals(that.regionType) : that.regionType != null) {
            return false;
        }
        if(this.message != null ? !this.message.equals(that.message) : that.message != null) {
            return false;
        }
        if(this.regionId != null ? !this.regionId.equals(that.regionId) : that.regionId != null) {
            return false;
        }
        if(this.campaignId != null ? !this.campaignId.equals(that.campaignId) : that.campaignId != null) {
            return false;
        }
        if(this.experimentId != null ? !this.experimentId.equals(that.experimentId) : that.experimentId != null) {
            return false;
        }
        if(this.triggerType != null ? !this.triggerType.equals(that.triggerType) : that.triggerType != null) {
            return false;
        }
        if(this.lastReceived != null ? !this.lastReceived.equals(that.lastReceived) : that.lastReceived != null) {
            return false;
        }
        if(this.matchRange != null ? !this.matchRange.equals(that.matchRange) : that.matchRange != null) {
            return false;
        }
        if(this.latitude != null ? !this.latitude.equals(that.latitude) : that.latitude != null) {
            return false;
        }
        if(this.longitude != null ? !this.longitude.equals(that.longitude) : that.longitude != null) {
            return false;
        }
        return this.reason != null ? this.reason.equals(that.reason) : that.reason == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fifteen fields as equals, so equal statuses get equal hashes.
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.geofenceName != null ? this.geofenceName.hashCode() : 0);
        result = 31 * result + (this.distance != null ? this.distance.hashCode() : 0);
        result = 31 * result + (this.regionType != null ? this.regionType.hashCode() : 0);
        result = 31 * result + (this.message != null ? this.message.hashCode() : 0);
        result = 31 * result + (this.regionId != null ? this.regionId.hashCode() : 0);
        result = 31 * result + (this.campaignId != null ? this.campaignId.hashCode() : 0);
        result = 31 * result + (this.experimentId != null ? this.experimentId.hashCode() : 0);
        result = 31 * result + (this.triggerType != null ? this.triggerType.hashCode() : 0);
        result = 31 * result + (this.lastReceived != null ? this.lastReceived.hashCode() : 0);
        result = 31 * result + (this.reason != null ? this.reason.hashCode() : 0);
        result = 31 * result + (this.matchRange != null ? this.matchRange.hashCode() : 0);
        result = 31 * result + (this.latitude != null ? this.latitude.hashCode() : 0);
        result = 31 * result + (this.longitude != null ? this.longitude.hashCode() : 0);
        result = 31 * result + this.matchRun;
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationStatus{");
        sb.append("id='").append(this.id).append('\'');
        sb.append(", geofenceName='").append(this.geofenceName).append('\'');
        sb.append(", distance=").append(this.distance);
        sb.append(", regionType='").append(this.regionType).append('\'');
        sb.append(", message='").append(this.message).append('\'');
        // An absent regionId prints as the same placeholder that CampaignNotification.getBaseId
        // uses.
        sb.append(", regionId='").append(this.regionId.getOrElse("00000000000000000000000000000000")).append('\'');
        sb.append(", campaignId='").append(this.campaignId).append('\'');
        sb.append(", experimentId='").append(this.experimentId).append('\'');
        sb.append(", triggerType='").append(this.triggerType).append('\'');
        sb.append(", lastReceived='").append(this.lastReceived).append('\'');
        sb.append(", reason='").append(this.reason).append('\'');
        sb.append(", matchRun=").append(this.matchRun);
        sb.append(", matchRange=").append(PlotHelpers.optionToString(this.matchRange));
        sb.append(", latitude=").append(this.latitude);
        sb.append(", longitude=").append(this.longitude);
        sb.append('}');
        return sb.toString();
    }
}
