// Stand-in for Huawei Nearby's MessageEngine (not served by any registry here): only the members
// this library calls. get/unget keep the subscriptions by PendingIntent; handleIntent reads the
// found and lost messages an intent carries (lists of message bundles).
package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageEngine {
    private static final String EXTRA_FOUND = "com.huawei.hms.nearby.message.EXTRA_FOUND_MESSAGES";
    private static final String EXTRA_LOST = "com.huawei.hms.nearby.message.EXTRA_LOST_MESSAGES";
    // Shared by all engines, since callers may create a new engine each time.
    private static final Map<PendingIntent, GetOption> SUBSCRIPTIONS = new HashMap<>();

    public MessageEngine(Context context, MessageOption option) {
    }

    /**
     * Only records the subscription and succeeds; nothing scans or fires the PendingIntent, unlike
     * Huawei's engine, which delivers found messages through it.
     */
    public Task<Void> get(PendingIntent pendingIntent, GetOption option) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (pendingIntent == null || option == null) {
            source.setException(new IllegalArgumentException("A PendingIntent and a GetOption are required"));
            return source.getTask();
        }
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.put(pendingIntent, option);
        }
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> unget(PendingIntent pendingIntent) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(pendingIntent);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public void handleIntent(Intent intent, MessageHandler handler) {
        ArrayList<Bundle> found = intent.getParcelableArrayListExtra(EXTRA_FOUND);
        if (found != null) {
            for (Bundle bundle : found) {
                handler.onFound(Message.fromBundle(bundle));
            }
        }
        ArrayList<Bundle> lost = intent.getParcelableArrayListExtra(EXTRA_LOST);
        if (lost != null) {
            for (Bundle bundle : lost) {
                handler.onLost(Message.fromBundle(bundle));
            }
        }
    }
}
