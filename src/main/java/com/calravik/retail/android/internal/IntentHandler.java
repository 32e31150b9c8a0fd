package com.calravik.retail.android.internal;

import android.content.Intent;

import java.util.Collection;

/**
 * A module that takes the intents sent to PlotBroadcastHandler for the actions it declares.
 * PlotSdk.registerModule maps each action to its handler, and the dispatcher calls handleIntent on
 * the database thread.
 */
public interface IntentHandler {

    Collection<String> getActions();

    /**
     * The tracker keeps the wake lock held. Work that continues after return must begin its own
     * hold and end it under the same tag.
     */
    void handleIntent(Intent intent, OperationTracker tracker);
}
