package com.calravik.retail.android.internal.campaign;

import java.util.Map;

/**
 * This is a key/value entry carrying a version number and extra string attributes. The fields hold
 * the references passed in.
 */
public final class Metadata {
    public final String key;
    public final String value;
    public final int version;

    public final Map<String, String> attributes;

    public Metadata(String key, String value, int version, Map<String, String> attributes) {
        this.key = key;
        this.value = value;
        this.version = version;
        this.attributes = attributes;
    }
}
