/*
 * Connection for the background-process service. On connect it records the binder and itself in
 * the ForegroundConnection holder so a later stop can unbind, then promotes the service to
 * foreground under ID 10002. The notification has an empty first option, the given text and icon,
 * and a broadcast PendingIntent that sends the close-background action to PlotBroadcastHandler.
 * Failures are logged, not rethrown.
 */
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

public class ForegroundServiceConnection implements ServiceConnection {
    public final EmulatorTestingController.ForegroundConnection holder;
    public final EmulatorTestingController controller;
    public final String text;
    public final Option<Integer> smallIcon;

    public ForegroundServiceConnection(EmulatorTestingController controller, EmulatorTestingController.ForegroundConnection holder, String text, Option<Integer> smallIcon) {
        this.controller = controller;
        this.holder = holder;
        this.text = text;
        this.smallIcon = smallIcon;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        try {
            EmulatorTestingController.ServiceBinder serviceBinder = (EmulatorTestingController.ServiceBinder) binder;
            // The holder is filled before the notification is built, so the holder can still
            // unbind even if startForeground later throws.
            this.holder.binder = serviceBinder;
            this.holder.connection = this;
            // The explicit component plus setPackage keeps the broadcast inside this app; its
            // action is the one EmulatorTestingController handles.
            Intent intent = new Intent("com.calravik.close-background", (Uri) null, this.controller.context, PlotBroadcastHandler.class);
            intent.setPackage(this.controller.context.getPackageName());
            StickyNotificationFactory factory = (StickyNotificationFactory) this.controller.notificationFactory;
            // Request code 1009 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // reconnects. FLAG_IMMUTABLE is added from API 31 (S), where a mutability flag is
            // mandatory.
            serviceBinder.service.startForeground(10002, factory.buildNotification(None.getInstance(), new Some(PendingIntent.getBroadcast(factory.contextHolder.context, 1009, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0))), this.text, this.smallIcon));
        } catch (Exception exception) {
            Logger.logException(this.controller.context, "StickyNotification", "Failed to handle onServiceConnected for background process", exception);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
