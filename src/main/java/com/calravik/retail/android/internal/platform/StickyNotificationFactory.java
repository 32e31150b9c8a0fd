/*
 * Builds a low-priority ongoing notification on the Plot-sticky-channel, creating that channel on
 * first use on Android 8 and later. Callers pass the message and optionally a title, click intent
 * and icon; getAppName separately returns the app label or a fallback name.
 */
package com.calravik.retail.android.internal.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class StickyNotificationFactory implements StickyNotifier {
  public final Context context;
  public final AppContext contextHolder;
  public final NotificationManager notificationManager;

  /**
   * Set once this instance has registered the channel, so later builds skip creating it.
   */
  public boolean channelCreated = false;

  public StickyNotificationFactory(
      Context context,
      AppContext contextHolder,
      NotificationManager notificationManager) {
    this.context = context;
    this.contextHolder = contextHolder;
    this.notificationManager = notificationManager;
  }

  public final Notification buildNotification(
      Option<String> contentTitle,
      Option<PendingIntent> clickIntent,
      String message,
      Option<Integer> icon) {

    // Channels exist only from Android 8 (O); on older versions the flag stays false and this
    // check runs again on each call.
    if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channelCreated = true;

      NotificationChannel channel =
          new NotificationChannel(
              "Plot-sticky-channel",
              "Background updates",

              // Low importance, so no sound or vibration
              NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.enableLights(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Given icon, else the app icon, else a default icon
    int iconId = icon.getOrElse(0);
    if (iconId != 0) {
      iconId = icon.get();
    } else if (context.getApplicationInfo().icon == 0) {
      iconId = android.R.drawable.star_on;
    } else {
      iconId = context.getApplicationInfo().icon;
    }

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, "Plot-sticky-channel")
            .setSmallIcon(iconId)
            .setAutoCancel(false)
            .setGroup("plot-sticky")
            .setContentText(message)
            .setPriority(Notification.PRIORITY_LOW)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setLocalOnly(true)
            .setShowWhen(false);

    if (clickIntent.isDefined()) {
      builder.setContentIntent(clickIntent.get());
    }
    if (contentTitle.isDefined()) {
      builder.setContentTitle(contentTitle.get());
    }

    Notification notification = builder.build();
    // These flags stop the user from clearing the notification and mark it as ongoing.
    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
    return notification;
  }

  public final Option<String> getAppName() {
    String appName;

    try {
      // Reads the application's label resource; when it cannot be resolved the fallback name is
      // used and logged, so the result is always a Some.
      appName = context.getString(context.getApplicationInfo().labelRes);
    } catch (Exception e) {
      appName = "Example Vendor";
      Logger.log(
          context,
          None.getInstance(),
          "STICKY_NOTIFICATION",
          "App name resource not found, setting Plot default");
    }
    return new Some<>(appName);
  }

}
