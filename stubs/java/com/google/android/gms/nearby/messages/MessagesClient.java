// Stand-in for Google Play services' Nearby MessagesClient (not served by any registry here): only
// the members this library calls. subscribe/unsubscribe keep the subscriptions by PendingIntent;
// handleIntent reads the found and lost messages an intent carries (lists of message bundles).
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.awareness.LocalApiClient;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessagesClient extends GoogleApi<MessagesOptions> {
    private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.EXTRA_FOUND_MESSAGES";
    private static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.EXTRA_LOST_MESSAGES";

    // GoogleApi builds a client for every Api it is given, so this one builds a local client that
    // is always connected; it lets GoogleApiAvailability.checkApiAvailability succeed.
    private static final Api<MessagesOptions> API = new Api<>("Nearby.MESSAGES_API",
            new Api.AbstractClientBuilder<Api.Client, MessagesOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        MessagesOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalApiClient();
                }
            }, new Api.ClientKey<Api.Client>());

    // Shared by all clients, since callers ask Nearby for a new client each time.
    private static final Map<PendingIntent, SubscribeOptions> SUBSCRIPTIONS = new HashMap<>();

    public MessagesClient(Context context, MessagesOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Unlike Play services, which scans and later sends found messages to the PendingIntent, this
     * stub only records the options and returns a task that has already finished.
     */
    public Task<Void> subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        if (pendingIntent == null || options == null) {
            return Tasks.forException(new IllegalArgumentException("A PendingIntent and SubscribeOptions are required"));
        }
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.put(pendingIntent, options);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(PendingIntent pendingIntent) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        ArrayList<Bundle> found = intent.getParcelableArrayListExtra(EXTRA_FOUND);
        if (found != null) {
            for (Bundle bundle : found) {
                listener.onFound(Message.fromBundle(bundle));
            }
        }
        ArrayList<Bundle> lost = intent.getParcelableArrayListExtra(EXTRA_LOST);
        if (lost != null) {
            for (Bundle bundle : lost) {
                listener.onLost(Message.fromBundle(bundle));
            }
        }
    }
}
