/*
 * Turns a send-attribution intent into a stored attribution event. handleIntent reads the action
 * name and an optional property map from the intent and passes them to sendAttribution. When the
 * enabled setting allows it, sendAttribution stores the event under a new foreground context. It
 * then asks for a location and logs the result against the same context when it arrives. That
 * context is shared by the synchronous path and the asynchronous location callback, and each
 * releases its own hold on it.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationResultCallback;
import com.calravik.retail.android.internal.location.LocationRequester;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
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
    /**
     * The one action this handler reports in getActions and accepts in handleIntent; every other
     * action is ignored.
     */
    private static final String SEND_ATTRIBUTION_EVENT = "com.calravik.internal.send_attribution_event";

    public final Context context;
    public final EventManager eventManager;
    public final NotificationLookup contextRegistry;
    public final LocationRequester locationRequester;
    public final Clock clock;
    /**
     * sendAttribution reads this as a SettingsRepository, so at runtime it must be one.
     */
    public final Formatter settings;

    public AttributionEventReceiver(Context context, EventManager eventManager, NotificationLookup contextRegistry,
                                    LocationRequester locationRequester, Clock clock, Formatter settings) {
        this.context = context;
        this.eventManager = eventManager;
        this.contextRegistry = contextRegistry;
        this.locationRequester = locationRequester;
        this.clock = clock;
        this.settings = settings;
    }

    public void sendAttribution(final String actionName, Map<String, String> properties) {
        Option isEnabled = ((SettingsRepository) settings).getBoolean("PLOT_SERVICE_ENABLED");
        // A missing setting counts as enabled because getOrElse returns TRUE, so only a stored
        // false stops the event.
        Boolean enabled = (Boolean) isEnabled.getOrElse(Boolean.TRUE);

        if (enabled) {
            // The caller's map is copied so that adding action_name leaves it untouched; an
            // action_name key already in properties is overwritten by the argument.
            Map<String, String> payload = new HashMap<>(properties);
            payload.put("action_name", actionName);

            final Option<PlotContext> context = contextRegistry.createContext(TriggerSource.TRIGGER_FOREGROUND, AttributionEventReceiver.class);
            eventManager.addEventWithContext("attribution", new Date(), payload, context);
            // This extra hold pairs with the release in onLocation, so the context stays held
            // until the location result arrives, even after the release at the end of this method.
            contextRegistry.acquire(context);

            locationRequester.requestLocation(new LocationResultCallback() {
                @Override
                public void onLocation(Option<LocationWithAccuracy> location) {
                    // The location event is logged under the same context as the attribution
                    // event, whether or not a location was found.
                    eventManager.logLocationAcquired(new Date(), location, context);
                    contextRegistry.release(context);
                }
            }, context);

            // The log shows the caller's properties without the added action_name.
            Logger.log(this.context, context, "EventInformation",
                    "Sending attribution event '%s' with properties %s", actionName, PlotHelpers.mapToString(properties));
            contextRegistry.release(context);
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

            // A missing extra becomes an empty map, so sendAttribution always receives a map it
            // can copy.
            if (extra != null)
                sendAttribution(actionName, extra);
            else
                sendAttribution(actionName, Collections.<String, String>emptyMap());
        }
    }
}
