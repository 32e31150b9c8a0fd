/*
 * Two sticky-notification modes, each carrying its text form.
 */
package com.calravik.retail.android;

public enum StickyNotificationValue {
    WAITING_FOR_NETWORK("WAITING_FOR_NETWORK"),
    NEVER("NEVER");

    /**
     * Case-insensitive: "never" or "NEVER" gives NEVER, any other text such as "always" gives
     * WAITING_FOR_NETWORK; a null value throws.
     */
    public static StickyNotificationValue buildStickyNotification(String value) {
        if (!value.equalsIgnoreCase(NEVER.getValue())) {
            return WAITING_FOR_NETWORK;
        } else
            return NEVER;
    }

    public String stickyNotificationValue;

    StickyNotificationValue(String value) {
        this.stickyNotificationValue = value;
    }

    public String getValue() {
        return stickyNotificationValue;
    }
}
