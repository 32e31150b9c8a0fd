package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationCallback2;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles intents that send attribution events, unless Plot is disabled.
 */
public class AttributionEventReceiver implements IntentHandler {
    private static final String SEND_ATTRIBUTION_EVENT = "com.calravik.internal.send_attribution_event";

    public final Context context;
    public final EventManager eventLog;
    public final NotificationLookup tracker;
    public final LocationRequester dispatcher;
    public final Clock localStore;
    public final Formatter configReader;

    public AttributionEventReceiver(Context context, EventManager eventLog, NotificationLookup tracker,
                                    LocationRequester dispatcher, Clock localStore, Formatter configReader) {
        this.context = context;
        this.eventLog = eventLog;
        this.tracker = tracker;
        this.dispatcher = dispatcher;
        this.localStore = localStore;
        this.configReader = configReader;
    }

    public void sendAttribution(final String actionName, Map<String, String> properties) {
        // An unset PLOT_SERVICE_ENABLED counts as enabled. Events are skipped only when the value
        // is explicitly false.
        Option isEnabled = ((SettingsRepository) configReader).getBoolean("PLOT_SERVICE_ENABLED");
        Boolean enabled = (Boolean) isEnabled.getOrElse(Boolean.TRUE);

        if (enabled) {
            // The caller's map is copied so adding action_name does not modify it. An action_name
            // already in properties is overwritten.
            Map<String, String> payload = new HashMap<>(properties);
            payload.put("action_name", actionName);

            final Option<PlotContext> context = tracker.createContext(TriggerType2.TRIGGER_FOREGROUND, AttributionEventReceiver.class);
            eventLog.addEventWithContext("attribution", new Date(), payload, context);
            // This retain is balanced by the release in the location callback, so the context
            // stays alive until the location arrives. The release at the end balances the
            // context's creation.
            tracker.acquire(context);

            dispatcher.requestLocation(new LocationCallback2() {
                @Override
                public void onLocation(Option<LocationWithAccuracy> location) {
                    eventLog.logLocationAcquired(new Date(), location, context);
                    tracker.release(context);
                }
            }, context);

            Logger.log(this.context, context, "EventInformation",
                    "Sending attribution event '%s' with properties %s", actionName, PlotHelpers.mapToString(properties));
            tracker.release(context);
        } else {
            Logger.log(this.context, None.getInstance(), "EventInformation", "Not sending attribution event. Plot is disabled.");
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList(SEND_ATTRIBUTION_EVENT);
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        String action = intent.getAction();
        if (SEND_ATTRIBUTION_EVENT.equals(action)) {
            String actionName = intent.getStringExtra("actionName");
            //noinspection unchecked
            HashMap<String, String> extra = (HashMap<String, String>) intent.getSerializableExtra("extra");

            if (extra != null)
                sendAttribution(actionName, extra);
            else
                sendAttribution(actionName, Collections.<String, String>emptyMap());
        }
    }
}
