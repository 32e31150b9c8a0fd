/*
 * Reads whether the service is enabled from a named SharedPreferences file as a three-way result:
 * none when the key was never stored, otherwise the stored true or false.
 */
package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.api.Sender;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

public final class ServiceEnabledStore implements Sender, Settings {
  private static final String PLOT_SERVICE_ENABLED = "PLOT_SERVICE_ENABLED";

  public final Context context;
  public final String prefsName;

  public ServiceEnabledStore(Context context, String prefsName) {
    this.context = context;
    this.prefsName = prefsName;
  }

  public final SharedPreferences getPreferences() {
    // The preferences are looked up on each call; MODE_MULTI_PROCESS asks Android to reload them
    // when another process may have written.
    return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
  }

  public Option<Boolean> getServiceEnabled() {
    SharedPreferences prefs = getPreferences();
    if (!prefs.contains(PLOT_SERVICE_ENABLED)) {
      return None.getInstance();
    } else {
      // The false default never applies here, because the key's presence was checked above.
      boolean serviceEnabled = prefs.getBoolean(PLOT_SERVICE_ENABLED,false);
      return new Some<>(Boolean.valueOf(serviceEnabled));
    }
  }
}
