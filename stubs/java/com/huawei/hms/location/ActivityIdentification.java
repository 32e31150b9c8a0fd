// Stand-in for Huawei Mobile Services' ActivityIdentification (not served by any registry here):
// only the member this library calls.
package com.huawei.hms.location;

import android.content.Context;

public class ActivityIdentification {
    private ActivityIdentification() {
    }

    /**
     * Context is ignored in this stub, unlike HMS, which connects through it.
     */
    public static ActivityIdentificationService getService(Context context) {
        return new ActivityIdentificationService();
    }
}
