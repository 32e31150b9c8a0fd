// Stand-in for Huawei Nearby's MessageHandler (not served by any registry here): only the members
// this library overrides.
package com.huawei.hms.nearby.message;

public abstract class MessageHandler {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
