package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.Option;

/**
 * Source of one current location fix.
 */
public interface LocationRequester {
    /**
     * Request the current location.
     *
     * @param cb       The callback that will be called with the result. The result may be None.
     * @param trigger Trigger which will be used as the source in notification
     *                 logs of any reported location.
     */
    void requestLocation(LocationResultCallback cb, Option<PlotContext> trigger);
}
