/*
 * Builds the broadcast PendingIntent fired when a notification is clicked. The intent targets
 * PlotBroadcastHandler with the action com.calravik.internal.clicked and carries a copy of the
 * notification, the landing-page and app-link flags, and any inner PendingIntent to forward.
 */
package com.calravik.retail.android.internal.platform;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.FilterableNotificationFactory;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.api.Tracker;
import com.calravik.retail.android.internal.support.Settings;

import java.util.Objects;
import java.util.Random;

/**
 * Creates the pending intents that are broadcast when a notification is clicked.
 */
public class PendingIntentFactory implements Tracker {
  public final Context context;
  public final NotificationManager notificationManager;
  /**
   * Typed as Settings but cast to FilterableNotificationFactory before use, so it must be an
   * instance of that type.
   */
  public final Settings notificationFactory;
  public final AppContext contextHolder;

  /**
   * Supplies random request codes so each click intent becomes a distinct PendingIntent.
   */
  public final Random random = new Random();

  public boolean enabled = false;

  public PendingIntentFactory(
    Context context,
    NotificationManager notificationManager,
    AppContext contextHolder,
    Settings notificationFactory
  ) {
    this.context = context;
    this.notificationManager = notificationManager;
    this.contextHolder = contextHolder;
    this.notificationFactory = notificationFactory;
  }

  public final PendingIntent createClickIntent(
      FilterableNotification notification,
      PendingIntent pendingIntent,
      boolean isLandingpage,
      boolean appLink) {

    final Intent clickIntent =
        new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
    Objects.requireNonNull((FilterableNotificationFactory) notificationFactory);
    // Copies every field into a new FilterableNotification, which becomes the "notification"
    // extra.
    FilterableNotification filterableNotification = new FilterableNotification(
        notification.getCampaignId(), notification.id, notification.getExperimentId(),
        notification.getExperimentMessageNumber(), notification.getMatchId(), notification.getMessage(),
        notification.getData(), notification.getGeofenceLatitude(), notification.getGeofenceLongitude(),
        notification.regionId, notification.getHandlerType(), notification.getTrigger(),
        notification.getDwellingMinutes(), notification.getNotificationSmallIcon(),
        notification.getNotificationAccentColor(), notification.regionType, notification.notificationTitle,
        notification.notificationGroup, notification.notificationSound, notification.getMatchPayload(),
        notification.getCustomRegionFields());
    clickIntent.putExtra("notification", filterableNotification);
    clickIntent.putExtra("isLandingPage", isLandingpage);
    clickIntent.putExtra("isAppLink", appLink);
    int flags;
    // With an inner PendingIntent to forward the flags stay 0; without one the broadcast is
    // one-shot and can fire only once.
    if (pendingIntent != null) {
      clickIntent.putExtra("pendingIntent", pendingIntent);
      flags = 0;
    } else {
      flags = PendingIntent.FLAG_ONE_SHOT;
    }

    // PendingIntents with equal intents and request codes match each other, so a random code from
    // 0 to Integer.MAX_VALUE - 1 keeps a new click intent from replacing an earlier one.
    int uniqueServiceRequestCode = random.nextInt(Integer.MAX_VALUE);
    // FLAG_IMMUTABLE is added on Android 12 (S) and later, where a mutability flag is required;
    // the holder's context is used here, not the context field.
    PendingIntent result =
        PendingIntent.getBroadcast(
            contextHolder.context,
            uniqueServiceRequestCode,
            clickIntent,
            flags | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

    return result;
  }
}
