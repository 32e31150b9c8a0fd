// Stand-in for Google Play services' FenceUpdateRequest (not served by any registry here): only
// the members this library calls, plus getUpdates for the FenceClient stand-in to read.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FenceUpdateRequest {
    private final List<Update> updates;

    private FenceUpdateRequest(List<Update> updates) {
        this.updates = Collections.unmodifiableList(updates);
    }

    public List<Update> getUpdates() {
        return updates;
    }

    // One addition (fence set) or removal (fence null) under a key.
    public static final class Update {
        public final String key;
        public final AwarenessFence fence;
        public final PendingIntent pendingIntent;

        Update(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            this.key = key;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    public static class Builder {
        private final List<Update> updates = new ArrayList<>();

        public Builder addFence(String key, AwarenessFence fence, PendingIntent pendingIntent) {
            if (key == null || fence == null || pendingIntent == null) {
                throw new IllegalArgumentException("Key, fence and PendingIntent are required");
            }
            updates.add(new Update(key, fence, pendingIntent));
            return this;
        }

        public Builder removeFence(String key) {
            if (key == null) {
                throw new IllegalArgumentException("Key is required");
            }
            updates.add(new Update(key, null, null));
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(new ArrayList<>(updates));
        }
    }
}
