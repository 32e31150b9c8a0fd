// Stand-in for Google Play services' Awareness FenceClient (not served by any registry here): only
// the members this library calls. updateFences keeps the registered fences by key.
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FenceClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    // GoogleApi builds a client for every Api it is given, so this one builds a local client that
    // is always connected; it lets GoogleApiAvailability.checkApiAvailability succeed.
    private static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Awareness.FENCE_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalApiClient();
                }
            }, new Api.ClientKey<Api.Client>());

    // Shared by all clients, since callers ask Awareness for a new client each time.
    private static final Map<String, Registration> FENCES = new HashMap<>();

    FenceClient(Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    // Applies the request's additions and removals in order; an added key replaces an earlier one.
    public Task<Void> updateFences(FenceUpdateRequest request) {
        synchronized (FENCES) {
            for (FenceUpdateRequest.Update update : request.getUpdates()) {
                if (update.fence == null) {
                    FENCES.remove(update.key);
                } else {
                    FENCES.put(update.key, new Registration(update.fence, update.pendingIntent));
                }
            }
        }
        // Unlike Play services, which registers the fences and completes the task later, this stub
        // only keeps them in memory and returns a task that has already succeeded.
        return Tasks.forResult(null);
    }

    private static final class Registration {
        final AwarenessFence fence;
        final PendingIntent pendingIntent;

        Registration(AwarenessFence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }
}
