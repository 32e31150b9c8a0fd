/*
 * Holds the Callback type through which asynchronous steps report a success flag along with the
 * trigger's optional context.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

public interface NotificationCallbacks {
    interface Callback {
        void onResult(boolean status, Option<PlotContext> context);
    }
}
