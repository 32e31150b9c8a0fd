package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

/**
 * The receiver every internal intent and PendingIntent of the library is aimed at. The intent is
 * handled on the library's database thread by the handler registered for its action.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The first argument tags the call as coming from this receiver; other callers pass their
        // own tag.
        PlotHelpers.handleBroadcastIntent("PlotBroadcastHandler", context, intent);
    }
}
