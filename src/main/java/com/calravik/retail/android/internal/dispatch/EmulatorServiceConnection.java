/*
 * Bound-service callback for emulator testing. Once the service connects, it builds a sticky
 * notification with the app name as the first argument, no pending intent and a fixed battery
 * warning, then makes the service foreground under ID 10001.
 */
package com.calravik.retail.android.internal.dispatch;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calravik.retail.android.internal.platform.StickyNotificationFactory;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

/**
 * Promotes the bound service to foreground with a notification warning that emulator testing uses
 * more battery; the small icon setting is passed through to the notification builder.
 */
public class EmulatorServiceConnection implements ServiceConnection {
    public final Option<Integer> smallIcon;
    public final EmulatorTestingController controller;

    public EmulatorServiceConnection(EmulatorTestingController controller, Option<Integer> smallIcon) {
        this.controller = controller;
        this.smallIcon = smallIcon;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // Any failure is logged and not rethrown, which leaves the service out of the foreground.
        // This includes a binder that is not a ServiceBinder, which fails its cast.
        try {
            StickyNotificationFactory factory = (StickyNotificationFactory) controller.notificationFactory;
            Notification notification = factory.buildNotification(factory.getAppName(), None.getInstance(), "You are using a emulator test (uses more battery)", this.smallIcon);
            ((EmulatorTestingController.ServiceBinder) binder).service.startForeground(10001, notification);
        } catch (Exception exception) {
            Logger.logException(controller.context, "StickyNotification", "Failed to handle onServiceConnected for emulator testing", exception);
        }

    }

    /**
     * Disconnection is ignored, and nothing here resets the foreground state.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
