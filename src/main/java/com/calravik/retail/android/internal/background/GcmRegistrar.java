/*
 * Keeps the device subscribed to a messaging topic derived from a public key, and routes incoming
 * push intents to the push listener. refreshToken reads the stored PLOT_PUBLIC_KEY and moves the
 * subscription from the old topic to the new one when they differ. It does nothing unless a sender
 * id resource exists. handleIntent serves the two actions from getActions: a push refresh
 * resubscribes with the stored key, and a push message is parsed and handed to the listener set
 * through setPushListener.
 */
package com.calravik.retail.android.internal.background;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.location.DiagnosticEvent;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

// Subscribes to the push topic of the public key and unsubscribes from the previous
// topic when the public key changes.

public class GcmRegistrar implements Diagnostics, IntentHandler {

    /**
     * Set by setPushListener. handleIntent casts it to GeofenceMatchService, so it must be one
     * before push messages arrive.
     */
    public DiagnosticEvent listener;
    public final Context context;
    public Formatter settings;

    public GcmRegistrar(Context context, Formatter settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void refreshToken(String token) {
        // The argument is used as the topic key. The stored key serves both as the fallback when
        // the argument is null and as the topic to leave.
        Option<String> prevKey = ((SettingsRepository) settings).getString("PLOT_PUBLIC_KEY");

        try {
            if (token == null) {
                if (prevKey.isEmpty())
                    return;
                token = prevKey.get();
            }

            Option<String> senderId = getSenderId();

            if (senderId.isEmpty())
                return;

            // Example: a stored key abc and an argument xyz unsubscribe from abc_androidv2, then
            // subscribe to xyz_androidv2. Equal keys just subscribe again.
            if (!prevKey.isEmpty() && !prevKey.get().equals(token)) {
                unsubscribeFromTopic(prevKey);
            }

            subscribeToTopic(token);
        } catch (Exception e) {
            Logger.log(context, "Gcm", "Failed to complete gcm token refresh.", e);
        }
    }

    public final Option<String> getSenderId() {
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the resource is absent, and getString(0) then throws
            // NotFoundException, which gives None. refreshToken only checks whether a value
            // exists.
            int senderId = resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName());
            return new Some<String>(resources.getString(senderId));
        } catch (Resources.NotFoundException e) {
            Logger.log(context, None.getInstance(), "Gcm", "No config file found for GCM. QuickSync disabled.");
            return None.getInstance();
        } catch (Exception e) {
            Logger.log(context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return None.getInstance();
        }
    }

    public final void subscribeToTopic(String publicKey) {
        try {
            // Only exceptions thrown while starting the call are caught. The returned Task is not
            // observed, so later failures are not logged here.
            FirebaseMessaging.getInstance().subscribeToTopic(publicKey + "_androidv2");
        } catch (Exception e) {
            Logger.log(context, None.getInstance(), "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
        }
    }

    @Override
    public void setPushListener(DiagnosticEvent diagnosticEvent) {
        listener = diagnosticEvent;
    }

    public final void unsubscribeFromTopic(Option<String> prevKey) {
        try {
            if (prevKey.isEmpty())
                return;
            String key = prevKey.get();

            FirebaseMessaging.getInstance().unsubscribeFromTopic(key + "_androidv2");
        } catch (Exception e) {
            Logger.log(context, None.getInstance(), "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
        }
    }

    @Override
    public Collection<String> getActions() {
        // These must match the action strings tested in handleIntent.
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        if ("plot.internal.push_service".equals(intent.getAction())) {
            // The intent must carry a serializable Map under data. The message is read from its
            // plot_v2 entry, and a parse that yields None is dropped.
            Map<String, String> gcmData = (Map<String, String>) intent.getSerializableExtra("data");
            String strMessage = gcmData.get("plot_v2");
            Option<PushMessage> maybeMessage = PlotHelpers.parseMessageResponse(context, strMessage);
            if (!maybeMessage.isEmpty()) {
                ((GeofenceMatchService) listener).onPushReceived(maybeMessage.get(), tracker);
            }
        } else if ("plot.internal.push_refresh".equals(intent.getAction())) {
            // A null token makes refreshToken resubscribe with the stored public key.
            refreshToken(null);
        }
    }
}
