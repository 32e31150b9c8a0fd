/*
 * Opens a URI with an ACTION_VIEW intent, optionally limited to one package, and hands it to
 * ActivityLauncher only when some activity can handle it.
 */
package com.calravik.retail.android.internal.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;

/** This class knows how to open appLinks. */
public class AppLinkLauncher {

  public final Context context;
  public final ActivityLauncher activityLauncher;

  public AppLinkLauncher(Context context, ActivityLauncher activityLauncher) {
    this.context = context;
    this.activityLauncher = activityLauncher;
  }

  public final boolean openAppLink(String appLink, String packageName) {
    // Any exception thrown while building or launching the intent is logged and reported as false
    // rather than thrown.
    try {
      Intent intent = createViewIntent(appLink);
      if (packageName != null) {
        intent.setPackage(packageName);
      }
      return startIfResolvable(intent);
    } catch (Exception e) {
      Logger.logException(context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
    }
    return false;
  }

  public final Intent createViewIntent(String uri) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(uri));
    return intent;
  }

  /**
   * Returns true only after passing the intent to the launcher; returns false without launching
   * when the package manager resolves no matching activity.
   */
  public final boolean startIfResolvable(Intent intent) {
    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
    if (componentName != null) {
      activityLauncher.launch(intent);
      return true;
    }
    return false;
  }
}
