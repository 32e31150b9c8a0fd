// Stand-in for Google Play services' Nearby MessageFilter (not served by any registry here): only
// the members this library calls; holds the iBeacon filters it is given (null major/minor match
// any).
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    private final List<Object[]> iBeaconIds;

    private MessageFilter(List<Object[]> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    public static class Builder {
        private final List<Object[]> iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(new Object[] {proximityUuid, major, minor});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(new ArrayList<>(iBeaconIds));
        }
    }
}
