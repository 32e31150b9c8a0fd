// Stand-in for Google Play services' Nearby MessagesOptions (not served by any registry here):
// only the members this library calls; holds the permissions it is given.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.Api;

public class MessagesOptions implements Api.ApiOptions.Optional {
    private final int permissions;

    private MessagesOptions(int permissions) {
        this.permissions = permissions;
    }

    // Equal options share one API key, and so one client, inside GoogleApi.
    @Override
    public boolean equals(Object other) {
        return other instanceof MessagesOptions && ((MessagesOptions) other).permissions == permissions;
    }

    @Override
    public int hashCode() {
        return permissions;
    }

    public static class Builder {
        private int permissions;

        public Builder setPermissions(int permissions) {
            this.permissions = permissions;
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions(permissions);
        }
    }
}
