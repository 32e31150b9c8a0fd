package com.calravik.retail.android.internal.location;

/**
 * Keeps the push topic subscription in line with the public key and passes received push
 * messages to its listener.
 */
public interface Diagnostics {
    void setPushListener(DiagnosticEvent listener);

    /**
     * Subscribes to the topic of the given token, or of the stored public key when it is null.
     */
    void refreshToken(String token);
}
