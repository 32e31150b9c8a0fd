package com.calravik.retail.android.internal.dispatch;

import android.content.Intent;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.util.Option;

/**
 * An abstraction for managing the contexts of notification triggers.
 */
public interface NotificationLookup {

    /**
     * @param intent to change
     * @param trigger context to store
     */
    void putContextId(Intent intent, Option<PlotContext> trigger);

    /**
     * @param intent changed by {@link #putContextId(Intent, Option)}
     * @return extracted context
     */
    Option<PlotContext> findContext(Intent intent);

    /**
     * @param trigger to look up
     * @return found context
     */
    Option<PlotContext> createContext(TriggerSource trigger, Class<?> notificationClass);

    /**
     * @param trigger to look up
     * @return found context
     */
    Option<PlotContext> createContext(TriggerSource trigger, String geofenceId, Class<?> notificationClass);

    /**
     * @param trigger to remove
     */
    void release(Option<PlotContext> trigger);

    /**
     * @param trigger to complete
     */
    void acquire(Option<PlotContext> trigger);
}
