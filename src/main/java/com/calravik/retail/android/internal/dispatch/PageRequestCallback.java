package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.database.ContextualPageTable;
import com.calravik.retail.android.internal.geofence.Callback;
import com.calravik.retail.android.internal.model.ContextualPage;
import com.calravik.retail.android.internal.util.Option;

/**
 * Callback that answers a pending contextual page request with the stored contextual page.
 */
public class PageRequestCallback implements Callback {

    public final ContextualPageReceiver handler;
    public final String requestId;
    public final Option context;

    public PageRequestCallback(ContextualPageReceiver handler, String requestId, Option context) {
        this.handler = handler;
        this.requestId = requestId;
        this.context = context;
    }

    /**
     * The latest stored page is read at the time the callback runs, not when the request was made.
     * A page recorded during the match run is therefore included in the response.
     */
    @Override
    public void accept(OperationTracker operations) {
        // This assumes the handler's contextualPageTable is a ContextualPageTable; any other
        // Observer causes a ClassCastException here.
        Option<ContextualPage> contextualPage = ((ContextualPageTable) handler.contextualPageTable).getLatestContextualPage();
        handler.respondWithCachedPage(contextualPage, requestId, context);
    }
}
