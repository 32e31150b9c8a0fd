// Stand-in for Huawei Nearby's MessagePicker (not served by any registry here): only the members
// this library calls; holds the iBeacon filters it is given (null major/minor match any).
package com.huawei.hms.nearby.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessagePicker {
    private final List<Object[]> iBeaconIds;

    private MessagePicker(List<Object[]> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    public static class Builder {
        private final List<Object[]> iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(UUID uuid, Short major, Short minor) {
            iBeaconIds.add(new Object[] {uuid, major, minor});
            return this;
        }

        public MessagePicker build() {
            return new MessagePicker(new ArrayList<>(iBeaconIds));
        }
    }
}
