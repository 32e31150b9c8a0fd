package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;

/**
 * Holds the one registry of the process, built on first use together with the library.
 */
public final class PlotServicesProvider {
    /**
     * Written once under the class lock. Being volatile, the reference is seen fully built by any
     * thread.
     */
    public static volatile PlotServices registry;

    public static PlotServices get(Context context) {
        // Builds the library first, so PlotSdk.instance is set when the registry is created.
        PlotSdk.getBasicInterface(context);
        // The lock ensures only one registry is created, even when first calls run concurrently.
        synchronized (PlotServicesProvider.class) {
            if (registry == null) {
                PlotSdk sdk = PlotSdk.instance;
                registry = new PlotServices(sdk.intentHandlers, sdk.databaseThread);
            }
        }
        return registry;
    }
}
