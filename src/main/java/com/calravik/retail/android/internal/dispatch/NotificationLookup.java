package com.calravik.retail.android.internal.dispatch;

import android.content.Intent;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerType2;
import com.calravik.retail.android.internal.util.Option;

/**
 * An abstraction for managing the contexts of notification triggers.
 */
public interface NotificationLookup {

    /**
     * @param intent to change
     * @param trigger context to store
     */
    void store(Intent intent, Option<PlotContext> trigger);

    /**
     * @param intent changed by {@link #store(Intent, Option)}
     * @return extracted context
     */
    Option<PlotContext> findFromIntent(Intent intent);

    /**
     * @param trigger to look up
     * @return found context
     */
    Option<PlotContext> findByTrigger(TriggerType2 trigger, Class<?> notificationClass);

    /**
     * @param trigger to look up
     * @return found context
     */
    Option<PlotContext> findByTrigger(TriggerType2 trigger, String geofenceId, Class<?> notificationClass);

    /**
     * @param trigger to remove
     */
    void remove(Option<PlotContext> trigger);

    /**
     * @param trigger to complete
     */
    void complete(Option<PlotContext> trigger);
}
