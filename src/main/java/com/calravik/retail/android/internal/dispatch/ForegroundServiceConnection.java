package com.calravik.retail.android.internal.dispatch;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

/**
 * On connect, stores the binder and itself in the holder so that a later close-background stop can
 * unbind and stop the service. It then promotes the service to foreground.
 */
public class ForegroundServiceConnection implements ServiceConnection {
    public final EmulatorTestingController.ForegroundConnection holder;
    public final EmulatorTestingController service;
    public final String action;
    public final Option<Integer> option;

    public ForegroundServiceConnection(EmulatorTestingController service, EmulatorTestingController.ForegroundConnection holder, String action, Option<Integer> option) {
        this.service = service;
        this.holder = holder;
        this.action = action;
        this.option = option;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        try {
            EmulatorTestingController.ServiceBinder serviceBinder = (EmulatorTestingController.ServiceBinder) binder;
            // The holder is filled before startForeground. If building or posting the notification
            // throws, the holder can still unbind and stop the service.
            this.holder.binder = serviceBinder;
            this.holder.connection = this;
            // Tapping the notification sends close-background to this app's PlotBroadcastHandler.
            // setPackage keeps the broadcast inside the package.
            Intent intent = new Intent("com.calravik.close-background", (Uri) null, this.service.context, PlotBroadcastHandler.class);
            intent.setPackage(this.service.context.getPackageName());
            // Request code 1009 with FLAG_UPDATE_CURRENT means every connection reuses one
            // PendingIntent and updates it rather than adding another.
            StickyNotificationFactory factory = (StickyNotificationFactory) this.service.notificationFactory;
            // 134217728 = PendingIntent.FLAG_UPDATE_CURRENT
            serviceBinder.service.startForeground(10002, factory.buildNotification(None.getInstance(), new Some(PendingIntent.getBroadcast(factory.contextHolder.context, 1009, intent, 134217728 | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0))), this.action, this.option));
        } catch (Exception exception) {
            Logger.logException(this.service.context, "StickyNotification", "Failed to handle onServiceConnected for background process", exception);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
