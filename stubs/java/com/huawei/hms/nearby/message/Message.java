// Stand-in for Huawei Nearby's Message (not served by any registry here): holds namespace, type
// and content bytes; travels in intents as a Bundle.
package com.huawei.hms.nearby.message;

import android.os.Bundle;

public class Message {
    private static final String KEY_NAMESPACE = "namespace";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONTENT = "content";

    private final String namespace;
    private final String type;
    private final byte[] content;

    Message(String namespace, String type, byte[] content) {
        this.namespace = namespace;
        this.type = type;
        this.content = content != null ? content.clone() : new byte[0];
    }

    byte[] getContent() {
        return content.clone();
    }

    static Message fromBundle(Bundle bundle) {
        return new Message(bundle.getString(KEY_NAMESPACE), bundle.getString(KEY_TYPE), bundle.getByteArray(KEY_CONTENT));
    }
}
