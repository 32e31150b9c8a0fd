package com.calravik.retail.android.internal.support;

/**
 * Location and activity permission checks.
 */
public interface Permissions {
    boolean hasFineLocation();

    boolean hasActivityRecognition();
}
