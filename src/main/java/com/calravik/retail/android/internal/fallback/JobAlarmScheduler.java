/*
 * Runs the periodic data-update job, a retry and the dwell check as broadcasts to
 * PlotBroadcastHandler scheduled through AlarmScheduler, and turns the fired intents into calls on
 * the controller's callback. Each job is identified by its action string with request code 0, so
 * the same intent is found again to schedule, cancel or test for. For data-update and dwell
 * broadcasts, handleIntent creates a job-sourced PlotContext, passes it to the callback and
 * releases it after the call returns.
 */
package com.calravik.retail.android.internal.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.model.TriggerSource;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.util.Option;

import java.util.Arrays;
import java.util.Collection;

/**
 * Schedules the Plot jobs with the alarm manager and handles the intents they fire.
 */
public class JobAlarmScheduler extends TriggerController implements IntentHandler {
  public final Context context;
  public final AlarmScheduler alarmScheduler;
  public final NotificationLookup contextRegistry;

  public JobAlarmScheduler(
      Context context,
      AlarmScheduler alarmScheduler,
      NotificationLookup contextRegistry) {
    this.context = context;
    this.alarmScheduler = alarmScheduler;
    this.contextRegistry = contextRegistry;
  }

  /**
   * Creates the pending intent for the action, or returns null when it already exists.
   */
  public final PendingIntent getPendingIntent(String action) {
    Intent intent = new Intent(action, null, context, PlotBroadcastHandler.class);
    // On Android 12 and later, the immutable flag matches the one used when the intent is created
    // below.
    if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)) != null) {
      // Exists already
      return null;
    } else {
      return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
  }

  @Override
  public void stop() {
    // Cancels the alarms and their pending intents, so that start creates and schedules them again.
    for (String action : new String[] {"com.calravik.job.dataupdate", "com.calravik.job.dwell"}) {
      Intent intent = new Intent(action, null, context, PlotBroadcastHandler.class);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
      // An action with no existing intent gets null from FLAG_NO_CREATE and is skipped.
      if (pendingIntent != null) {
        alarmScheduler.alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
      }
    }
  }

  @Override
  public void start() {
    PendingIntent pendingIntent = getPendingIntent("com.calravik.job.dataupdate");
    if (pendingIntent != null) {
      // 4 * 60 * 60 is 14400, the number of seconds in four hours; the alarm is scheduled only
      // when getPendingIntent had to create the intent.
      alarmScheduler.scheduleRepeating(4 * 60 * 60, pendingIntent);
    }
  }

  @Override
  public void setRetryScheduled(boolean retry) {
    Intent intent = new Intent("com.calravik.job.dataupdate-retry", null, context, PlotBroadcastHandler.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
    );
    // The alarm is always canceled first, so false only clears a pending retry, and true replaces
    // it with one 30 * 60 = 1800 seconds later.
    alarmScheduler.alarmManager.cancel(pendingIntent);
    if (retry) {
      alarmScheduler.scheduleAfter(30 * 60, pendingIntent);
    }
  }

  @Override
  public void scheduleDwellCheck(long delaySeconds) {
    Intent intent = new Intent("com.calravik.job.dwell", null, context, PlotBroadcastHandler.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0)
    );
    // Cancel existing if any
    alarmScheduler.alarmManager.cancel(pendingIntent);
    // A delay of zero or below only cancels the dwell alarm.
    if (delaySeconds > 0) {
      alarmScheduler.scheduleAfter(delaySeconds, pendingIntent);
    }
  }

  @Override
  public Collection<String> getActions() {
    return Arrays.asList(new String[] {
        "com.calravik.job.dataupdate",
        "com.calravik.job.dwell",
        "com.calravik.job.dataupdate-retry",
        "com.calravik.work-initialize"
    });
  }

  @Override
  public void handleIntent(Intent intent, OperationTracker tracker) {

    String action = intent.getAction();

    // Data-update and retry broadcasts run the same data-update job.
    if ("com.calravik.job.dataupdate".equals(action) ||
        "com.calravik.job.dataupdate-retry".equals(action)) {

      // The context lives only for the callback call and is released once it returns.
      Option<PlotContext> plotContext = contextRegistry.createContext(
          TriggerSource.TRIGGER_JOB,
          JobAlarmScheduler.class
      );

      callback.onDataUpdateJob(tracker, plotContext);

      contextRegistry.release(plotContext);

    } else if ("com.calravik.job.dwell".equals(action)) {

      Option<PlotContext> plotContext = contextRegistry.createContext(
          TriggerSource.TRIGGER_JOB,
          JobAlarmScheduler.class
      );

      // Dwell alarms run the refresh job instead of the data update, under a context from the same
      // trigger source.
      callback.onRefreshJob(tracker, plotContext);

      contextRegistry.release(plotContext);

    }
  }
}
