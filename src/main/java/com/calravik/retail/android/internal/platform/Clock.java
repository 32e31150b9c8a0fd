/*
 * Groups time lookups: uptime since boot, the current instant in a UTC calendar, and the current
 * time shifted by the default zone's offset.
 */
package com.calravik.retail.android.internal.platform;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Clock exposing some time related functions.
 */
public final class Clock {
  public long elapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }

  public Calendar getUtcCalendar() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    cal.setTime(new Date());
    return cal;
  }

  public long getLocalTimeMillis() {
    Date currentDate = new Date();
    // The offset includes daylight saving at that instant; in a zone at UTC+2 it is 7,200,000 ms.
    int offset = TimeZone.getDefault().getOffset(currentDate.getTime());
    return currentDate.getTime() + offset;
  }
}
