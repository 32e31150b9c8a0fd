// Stand-in for Huawei Mobile Services' Nearby entry point (not served by any registry here): only
// the member this library calls.
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageOption;

public final class Nearby {
    private Nearby() {
    }

    public static MessageEngine getMessageEngine(Context context, MessageOption option) {
        return new MessageEngine(context, option);
    }
}
