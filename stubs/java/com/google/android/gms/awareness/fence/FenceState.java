// Stand-in for Google Play services' FenceState (not served by any registry here): only the
// members this library calls. Reads the fence key and state an intent carries.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private static final String EXTRA_KEY = "com.google.android.gms.awareness.fence.EXTRA_FENCE_KEY";
    private static final String EXTRA_STATE = "com.google.android.gms.awareness.fence.EXTRA_FENCE_STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_KEY), intent.getIntExtra(EXTRA_STATE, UNKNOWN));
    }

    public int getCurrentState() {
        return currentState;
    }
}
