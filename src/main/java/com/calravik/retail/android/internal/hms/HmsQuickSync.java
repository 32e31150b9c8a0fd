/*
 * Keeps an HMS push topic subscription in step with the stored public key and routes incoming push
 * payloads to a listener. The push_service action carries a data map whose plot_v2 entry is parsed
 * into a PushMessage and handed to pushListener with the intent's tracker, while push_refresh runs
 * refreshToken with no topic. refreshToken picks the topic, drops the old token and topic when the
 * key has changed, then fetches a token and subscribes. Every topic name gets the _androidv2
 * suffix on both subscribe and unsubscribe.
 */
package com.calravik.retail.android.internal.hms;

import android.content.Context;
import android.content.Intent;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.location.DiagnosticEvent;
import com.calravik.retail.android.internal.location.Diagnostics;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.geofence.GeofenceMatchService;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class HmsQuickSync implements Diagnostics, IntentHandler {
    public final Context context;
    public DiagnosticEvent pushListener;
    /**
     * Read only as a SettingsRepository, for the stored PLOT_PUBLIC_KEY.
     */
    public Formatter settings;

    public HmsQuickSync(final Context context, final Formatter settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    public final void subscribeTopic(final String name) {
        try {
            // For example, the name "abc" subscribes to "abc_androidv2".
            final String topicName = name + "_androidv2";

            HmsMessaging instance = HmsMessaging.getInstance(context);

            // Subscribing turns auto init on as a side effect and leaves it on.
            if (!instance.isAutoInitEnabled()) {
                instance.setAutoInitEnabled(true);
            }

            // The result arrives asynchronously and is only logged. The catch below handles only
            // exceptions thrown while the request is being started.
            instance.subscribe(topicName).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(final Task<Void> task) {
                    if (task.isSuccessful()) {
                        Logger.log(HmsQuickSync.this.context, None.getInstance(), "HmsQuickSync", "Subscribed to HMS topic: %s", topicName);
                    } else {
                        Logger.log(HmsQuickSync.this.context, None.getInstance(), "HmsQuickSync", "Failed to subscribe from HMS topic: %s", task.getException().getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Logger.log(this.context, None.getInstance(), "HmsQuickSync", "Failed to subscribe to HMS topic: %s", ex.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleIntent(final Intent intent, final OperationTracker tracker) {
        // A push_service intent without a data extra is ignored.
        if ("plot.internal.push_service".equals(intent.getAction()) && intent.hasExtra("data")) {
            // The extra must be a Map<String, String>. The cast is unchecked, and only the plot_v2
            // entry is read.
            String data = ((Map<String, String>) intent.getSerializableExtra("data")).get("plot_v2");
            Option<PushMessage> message = PlotHelpers.parseMessageResponse(this.context, data);

            // Payloads that do not parse to a message are dropped without a log entry.
            // pushListener must be a GeofenceMatchService, or the cast throws.
            if (!message.isEmpty()) {
                Logger.log(this.context, None.getInstance(), "HmsQuickSync", "Received push message");
                ((GeofenceMatchService) this.pushListener).onPushReceived(message.get(), tracker);
            }
        } else if ("plot.internal.push_refresh".equals(intent.getAction())) {
            this.refreshToken(null);
        }
    }

    @Override
    public void refreshToken(final String topic) {
        Option<String> currentKey = ((SettingsRepository) this.settings).getString("PLOT_PUBLIC_KEY");

        try {
            // An explicit topic wins over the stored key; with neither, nothing is fetched or
            // subscribed.
            String topicName;
            if (topic != null) {
                topicName = topic;
            } else if (!currentKey.isEmpty()) {
                topicName = currentKey.get();
            } else {
                return;
            }

            // Example: with stored key K1 and topic K2, the HCM token is deleted and K1_androidv2
            // is unsubscribed, then a token is fetched and K2_androidv2 is subscribed. With topic
            // null and key K1 the names match, so only the token fetch and resubscribe run.
            if (!currentKey.isEmpty() && !currentKey.get().equals(topicName)) {
                String appId = AGConnectServicesConfig.fromContext(this.context).getString("client/app_id");
                HmsInstanceId.getInstance(this.context).deleteToken(appId, "HCM");

                this.unsubscribeTopic(currentKey);
            }

            String appId = AGConnectServicesConfig.fromContext(this.context).getString("client/app_id");
            HmsInstanceId.getInstance(this.context).getToken(appId, "HCM");

            this.subscribeTopic(topicName);
        } catch (Exception ex) {
            // Any exception from the config lookup or the token calls lands here and skips the
            // remaining steps. subscribe and unsubscribe log their own failures.
            Logger.log(this.context, "HmsQuickSync", "Failed to complete hms token refresh.", ex);
        }
    }

    @Override
    public void setPushListener(final DiagnosticEvent callback) {
        this.pushListener = callback;
    }

    public final void unsubscribeTopic(final Option<String> name) {
        try {
            // An empty Option means no topic is stored, so there is nothing to leave.
            if (name.isEmpty()) {
                return;
            }

            final String topic = name.get();

            HmsMessaging instance = HmsMessaging.getInstance(context);
            instance.unsubscribe(topic + "_androidv2").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Only failures are logged; success is silent.
                    if (!task.isSuccessful()) {
                        Logger.log(HmsQuickSync.this.context, None.getInstance(), "HmsQuickSync", "Failed to unsubscribe from HMS topic: %s", task.getException().getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Logger.log(this.context, None.getInstance(), "HmsQuickSync", "Failed to unsubscribe from HMS topic: %s", ex.getMessage());
        }
    }
}
