/*
 * Fixed set of human-readable explanations of why a region notification did or did not fire. Each
 * constant keeps its text and its own date formatter, and messageFor swaps geofence wording for
 * beacon wording when the region is a beacon.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

import java.text.SimpleDateFormat;

/**
 * A logmessage which explains what has happened in a certain region (geofence or beacon).
 */
public enum LogMessage {
    /**
     * These four geofence constants are the ones messageFor redirects to the matching beacon
     * constants below.
     */
    ENTER_NOT_IN_GEOFENCE("Geofence not entered."),
    EXIT_NOT_IN_GEOFENCE("Did not enter geofence so could not exit."),
    EXIT_STILL_IN_GEOFENCE("Still in geofence, not exited yet."),
    ENTER_STILL_IN_GEOFENCE("Notification already received, leave geofence before you can receive it again."),

    ENTER_NOT_IN_BEACON("Beacon not detected."),
    EXIT_NOT_IN_BEACON("Beacon not detected, so could not exit."),
    EXIT_STILL_IN_BEACON("Still in beacon range, not exited yet."),
    ENTER_STILL_IN_BEACON("Notification already received, leave beacon range before you can receive it again."),

    /**
     * This text and DWELL_SCHEDULED contain a %s placeholder that this enum never fills;
     * messageFor returns it unfilled.
     */
    IN_COOLDOWN_PERIOD("In cooldown period - Cooldown period ends at %s."),
    INACCURATE_LOCATION("Notification blocked because the current location accuracy of your device is too low in comparison with the Geofence size. Please check if your wifi is enabled."),
    DWELL_SCHEDULED("Dwell notification scheduled for %s."),

    NO_NOTIFICATION_PERMISSIONS("App has not been granted permission to send notifications - please adjust in Android settings."),
    REJECTED_NOTIFICATION_FILTER("Rejected by Notification filter."),
    SEGMENTATION_FILTERED("Device not in right segment."),
    OUTSIDE_OPENING_HOURS("Notification outside Opening hours/timespans."),
    BEFORE_START_DATE("Before start date."),
    AFTER_END_DATE("After end date."),

    NO_LOCATION_PERMISSION("App has not been granted permission to retrieve the location of the device - please adjust in Android settings."),
    NO_LOCATION_DETERMINED("Failed to obtain your current location. To make sure that it is possible to receive a location enable WIFI, enable location services and ensure an internet connection is available."),
    NOTIFICATIONS_NOT_LOADED_YET("No locations loaded yet. It might take a couple of hours before new campaigns are loaded on all devices."),
    PUBLIC_TOKEN_NOT_SET("No Public Token set. Ensure the plotconfig.json file is set up correctly."),

    DEBUG_MODE_OFF("This functionality requires debug mode on. Go to plotconfig.json and set \"debug\": true."),;

    public String message;
    public SimpleDateFormat dateFormat;

    LogMessage(String message) {
        // Runs once per constant, so every constant holds a separate formatter with the same
        // pattern.
        this.dateFormat = PlotHelpers.createDateFormat("HH:mm:ss MMM d yyyy");
        this.message = message;
    }

    /**
     * Only the four geofence enter/exit constants change, and only when the region type is BEACON.
     * For example, EXIT_STILL_IN_GEOFENCE.messageFor(BEACON) gives "Still in beacon range, not
     * exited yet.". Any other constant, GEOFENCE, EXTERNAL or a null argument falls through to
     * this constant's own text, since BEACON.equals(null) is false.
     */
    public String messageFor(RegionType regionType) {
        if (RegionType.BEACON.equals(regionType)) {
            if (this.equals(ENTER_NOT_IN_GEOFENCE)) {
                return ENTER_NOT_IN_BEACON.message;
            } else if (this.equals(EXIT_NOT_IN_GEOFENCE)) {
                return EXIT_NOT_IN_BEACON.message;
            } else if (this.equals(EXIT_STILL_IN_GEOFENCE)) {
                return EXIT_STILL_IN_BEACON.message;
            } else if (this.equals(ENTER_STILL_IN_GEOFENCE)) {
                return ENTER_STILL_IN_BEACON.message;
            }
        }
        return message;
    }
}
