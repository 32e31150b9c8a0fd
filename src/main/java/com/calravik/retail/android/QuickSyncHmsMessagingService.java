/*
 * Bridges HMS push callbacks into the SDK's broadcast dispatch. Data messages tagged with a
 * plot_v2 key become a push intent for PlotBroadcastHandler, and each new token triggers a refresh
 * intent. Both handlers are static and take a Context, so code outside this service can call them
 * too.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;

import java.util.HashMap;
import java.util.Map;

public class QuickSyncHmsMessagingService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        handleMessageReceived(this, message);
    }

    @Override
    public void onNewToken(String token) {
        Logger.log(this, None.getInstance(), "HmsMessaging", "HMS push token received");

        handleTokenRefresh(QuickSyncHmsMessagingService.this);
    }

    /**
     * Messages with no data map, or without plot_v2, are dropped without logging. The map is
     * copied into a HashMap, which is Serializable, before it is put on the intent.
     */
    public static void handleMessageReceived(Context applicationContext, RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> messageMap = message.getDataOfMap();
        boolean isPlotPush = messageMap != null && messageMap.containsKey("plot_v2");

        if (isPlotPush) {
            Intent intent = new Intent("plot.internal.push_service", null, applicationContext, PlotBroadcastHandler.class);
            intent.putExtra("data", new HashMap<>(messageMap));
            PlotHelpers.handleBroadcastIntent("HmsMessaging", applicationContext, intent);
        }
    }

    /**
     * The token itself is not passed along: the intent carries no extras, only signals a refresh,
     * and is dispatched with the application context.
     */
    public static void handleTokenRefresh(Context context) {
        Intent intent = new Intent("plot.internal.push_refresh", null, context, PlotBroadcastHandler.class);

        PlotHelpers.handleBroadcastIntent("SyncInstanceId", context.getApplicationContext(), intent);
    }
}
