package com.calravik.retail.android.internal.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class SystemInfo implements DeviceInfo {

  public final Context context;

  public SystemInfo(Context context) {
    this.context = context;
  }

  /**
   * Returns the app label, or "unknown: " plus the package name when the label can't be read.
   */
  public String getAppName() {
    String packageName = context.getPackageName();
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
      CharSequence applicationName = pm.getApplicationLabel(applicationInfo);
      if (applicationName != null) {
        return applicationName.toString();
      }
    } catch (Exception e) {
      // Ignore, fall back to the package name.
    }
    return "unknown: " + packageName;
  }

  /**
   * Returns the versionName from the manifest, or "unknown" when it is missing or the lookup
   * fails.
   */
  public String getAppVersion() {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      String appVersion = packageInfo.versionName;
      if (appVersion != null) {
        return appVersion;
      }
    } catch (Exception e) {
      // Ignore, fall back to "unknown".
    }
    return "unknown";
  }

  /**
   * Probes for well-known framework classes. Checks run in order and a later hit overrides an
   * earlier one, so Xamarin wins over Appcelerator and Cordova when several are present. With no
   * hit the result is "native".
   */
  public String getFrameworkName() {
    String frameworkName = "native";
    try {
      Class.forName("org.apache.cordova.CordovaActivity");
      frameworkName = "cordova";
    } catch (Exception e) {
      // Ignore, this will simply tell the user it is not a cordova application.
    }
    try {
      Class.forName("org.appcelerator.titanium.TiActivity");
      frameworkName = "appcelerator";
    } catch (Exception e) {
      // Ignore, this will simply tell the user it is not an appcelerator application.
    }
    try {
      Class.forName("mono.android.Runtime");
      frameworkName = "xamarin";
    } catch (Exception e) {
      // Ignore, this will simply tell the user it is not a xamarin application.
    }
    return frameworkName;
  }

  /**
   * Same ordering as getFrameworkName, where later matches overwrite earlier ones. Throwable is
   * caught because reflection can fail with errors as well as exceptions. With no framework found
   * the result is an empty string.
   */
  public String getFrameworkVersion() {
    // Detect Cordova version
    String frameworkVersion = "";
    try {
      Class<?> cordovaWebViewClass = Class.forName("org.apache.cordova.CordovaWebView");
      Field version = cordovaWebViewClass.getField("CORDOVA_VERSION");
      frameworkVersion = (String) version.get(cordovaWebViewClass);
    } catch (Throwable ignored) {
      // Ignore, this will simply tell Plot that it is not a cordova application.
    }

    try {
      final Class<?> titaniumModule = Class.forName("ti.modules.titanium.TitaniumModule");
      final Method method = titaniumModule.getMethod("getVersion");
      // Titanium's version is read from a new module instance created through its no-argument
      // constructor.
      frameworkVersion = (String) method.invoke(titaniumModule.newInstance());
    } catch (Throwable t) {
      // Continue, we don't care in what way the method fails, just continue
    }

    try {
      Class.forName("mono.android.Runtime");
      // No version is read for Mono; only its presence is reported.
      frameworkVersion = "unknown mono version";
    } catch (Throwable ignored) {
      // Ignore, this will simply tell Plot that it is not a xamarin application.
    }
    return frameworkVersion;
  }

  public String getManufacturer() {
    String manufacturer = Build.MANUFACTURER;
    if (manufacturer != null) {
      return manufacturer;
    }

    return "unknown";
  }

  /**
   * Drops a leading manufacturer name from the model. For example, "Samsung Galaxy" with
   * manufacturer "Samsung" becomes "Galaxy". The match is case-sensitive.
   */
  public String getModel() {
    String model = Build.MODEL;
    if (model != null) {
      String manufacturer = getManufacturer();
      if (model.startsWith(manufacturer)) {
        // Strip the manufacturer name that prefixes the model name.
        return model.substring(manufacturer.length()).trim();
      }
      return model;
    }

    return "unknown";
  }

  /**
   * Returns the receiver class registered in this app for the given action,
   * or none when several receivers are registered or a class can't be loaded.
   */
  public static Option<Class<?>> findSingleReceiver(String action, Option<PlotContext> plotContext, Context context) {
    final PackageManager packageManager = context.getPackageManager();
    // The action is qualified with the app's package and the query is limited to this app, so
    // receivers in other apps are never matched.
    final Intent queryIntent = new Intent(PlotHelpers.qualifyWithPackageName(context, action));
    queryIntent.setPackage(context.getPackageName());
    List<ResolveInfo> matches = packageManager.queryBroadcastReceivers(queryIntent, 0);
    try {
      Class<?> receiver = null;
      for (ResolveInfo info : matches) {
        // Each class is loaded before the duplicate check. A missing class therefore aborts the
        // whole search and returns none, even if it is the second match.
        Class<?> probe = Class.forName(info.activityInfo.name);

        if (receiver != null) {
          Logger.log(context, plotContext, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", action);
          return None.getInstance();
        }

        receiver = probe;
      }
      // No matching receiver gives an empty option here.
      return PlotHelpers.toOption(receiver);
    } catch (ClassNotFoundException e) {
      Logger.logException(context, "SystemPhoneStateDao", "ClassNotFoundException", e);
    }
    return None.getInstance();
  }
}
