package com.calravik.retail.android;

/**
 * Receives the contextual page that fits the current location.
 */
public interface RequestContextualPageCallback {

    /**
     * Called on the main thread with the page's data, or an empty string when no page fits.
     */
    void handle(String contextualPage);
}
