// Stand-in for Huawei Push Kit's RemoteMessage (not served by any registry here): only the
// members this library calls. Holds the sender and the data map of one message.
package com.huawei.hms.push;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String KEY_FROM = "from";
    private final String from;
    private final Map<String, String> data = new HashMap<>();

    // Every string entry except "from" is message data.
    RemoteMessage(Bundle bundle) {
        this.from = bundle.getString(KEY_FROM);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!KEY_FROM.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
