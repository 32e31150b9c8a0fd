package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;

import java.util.Map;

/**
 * What the dispatcher needs: the handler of each intent action and the runner that executes the
 * handling on the database thread.
 */
public final class PlotServices {
    /**
     * The map PlotSdk.registerModule fills, not a copy, so handlers registered later are found too.
     */
    public final Map<String, IntentHandler> intentHandlers;
    /**
     * Every handler call goes through this runner, so handling follows queue order.
     */
    public final AppConfig databaseThread;

    public PlotServices(Map<String, IntentHandler> intentHandlers, AppConfig databaseThread) {
        // Kept by reference, since a copy would miss handlers registered after the registry was
        // built.
        this.intentHandlers = intentHandlers;
        this.databaseThread = databaseThread;
    }
}
