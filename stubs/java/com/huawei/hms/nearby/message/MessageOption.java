// Stand-in for Huawei Nearby's MessageOption (not served by any registry here): only the members
// this library calls.
package com.huawei.hms.nearby.message;

public class MessageOption {
    private MessageOption() {
    }

    public static class Builder {
        public MessageOption build() {
            return new MessageOption();
        }
    }
}
