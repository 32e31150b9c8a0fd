/*
 * Wraps a Context so it can be passed around as one holder object.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;

/** Holds an Android context. */
public final class AppContext {
  public final Context context;

  public AppContext(Context context) {
    this.context = context;
  }
}
