package com.calravik.retail.android.internal.platform;

import android.util.Log;

import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.util.Option;

/** This class logs the provided message to be logged, under a certain tag prefixed with "Plot/". */
public final class PlotLogger implements Logger {
  /**
   * Each tag is prefixed with "Plot/", so "Geo" logs under "Plot/Geo". An empty Option passes a
   * null throwable to the log call.
   */
  @Override
  public void warn(String tag, String msg, Option<Throwable> t) {
    Log.w("Plot/"+tag, msg, t.getOrElse(null));
  }

  @Override
  public void error(String tag, String msg, Option<Throwable> t) {
    Log.e("Plot/"+tag, msg, t.getOrElse(null));
  }

  @Override
  public void debug(String tag, String msg, Option<Throwable> t) {
    Log.d("Plot/"+tag, msg, t.getOrElse(null));
  }
}
