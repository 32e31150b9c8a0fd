/*
 * Sends an intent tagged with a fresh random request id and waits for a broadcast reply carrying
 * the same id, then passes the reply's "value" string extra to the callback.
 * registerReceiverAndSendIntent must run first, because it sets requestId and registers this
 * receiver for the given action before the intent goes out through
 * PlotHelpers.handleBroadcastIntent.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;

import java.util.UUID;

public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {
    public final Context context;
    public final String action;
    public final Intent intent;
    public final AsynchronousBroadcastCaptureReceiverCallback callback;
    public String requestId;

    public AsynchronousBroadcastCaptureReceiver(Context context, String action, Intent intent, AsynchronousBroadcastCaptureReceiverCallback callback) {
        this.context = context;
        this.action = action;
        this.intent = intent;
        this.callback = callback;
    }

    public void registerReceiverAndSendIntent() {
        final IntentFilter intentFilter = new IntentFilter(action);
        // Each call makes a new id, and replies are matched only against the latest one.
        this.requestId = UUID.randomUUID().toString();
        intent.putExtra("requestId", this.requestId);

        context.registerReceiver(this, intentFilter);

        PlotHelpers.handleBroadcastIntent("AsynchronousBroadcastCaptureReceiver", context, intent);

        intent.getAction();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            final String requestId = intent.getStringExtra("requestId");

            // Replies for other requests are ignored and leave the receiver registered; the first
            // match unregisters it, so the callback runs once.
            if (this.requestId.equals(requestId)) {
                intent.setExtrasClassLoader(getClass().getClassLoader());

                context.unregisterReceiver(this);

                intent.getAction();

                callback.handle(intent.getStringExtra("value"));

            }
        }catch(Exception e){
            Logger.logException(context, "AsynchronousBroadcastCaptureReceiver", "Failed to handle message", e);
        }
    }

    public interface AsynchronousBroadcastCaptureReceiverCallback {
        void handle(Object value);
    }
}
