/*
 * Schedules PendingIntents with AlarmManager on the elapsed-realtime clock, which counts from boot
 * and wakes the device, either once after a delay or at an inexact repeating interval; both delays
 * are taken in seconds.
 */
package com.calravik.retail.android.internal.platform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

import java.util.Objects;

public final class AlarmScheduler {

  public final AlarmManager alarmManager;
  public final Clock clock;

  public AlarmScheduler(AlarmManager alarmManager, Clock clock) {
    this.alarmManager = alarmManager;
    this.clock = clock;
  }

  // Non-repeating
  public void scheduleAfter(long delaySeconds, PendingIntent pendingIntent) {
    // Fails fast with a NullPointerException when no clock was supplied.
    Objects.requireNonNull(clock);
    // Example: a delay of 30 gives a trigger 30,000 ms after the current uptime.
    long atTimeMillis = SystemClock.elapsedRealtime() + delaySeconds * 1000;

    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, atTimeMillis, pendingIntent);
  }

  // Repeating
  public void scheduleRepeating(long intervalSeconds, PendingIntent pendingIntent) {
    Objects.requireNonNull(clock);
    long atTimeMillis = SystemClock.elapsedRealtime() + intervalSeconds * 1000;

    alarmManager.setInexactRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP, atTimeMillis, intervalSeconds * 1000, pendingIntent);
  }
}
