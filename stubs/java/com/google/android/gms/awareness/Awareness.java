// Stand-in for Google Play services' Awareness entry point (not served by any registry here):
// only the member this library calls.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }
}
