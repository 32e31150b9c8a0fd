/*
 * Checks at runtime that the host app's manifest and permissions match what the library needs, and
 * reports the first problem found. validate runs the checks in a fixed order. A failing check
 * throws IntegrationException, which validate catches and turns into two error log lines and a
 * long Toast. checkPermissions and the boot receiver lookup run only when bootCheckEnabled is set.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBootReceiver;

public class IntegrationChecker {

    /**
     * Unchecked, so check methods can throw it without declaring it; only validate catches it.
     */
    public static class IntegrationException extends RuntimeException {
        public IntegrationException(String detailMessage) {
            super(detailMessage);
        }
    }

    public final Context context;
    public final PackageManager packageManager;
    public final boolean bootCheckEnabled;

    public IntegrationChecker(Context context, boolean bootCheckEnabled) {
        this.context = context;
        this.bootCheckEnabled = bootCheckEnabled;
        packageManager = context.getPackageManager();
    }

    /**
     * Requires every listed permission to be granted to this package; the first one reported as
     * denied throws.
     */
    public final void checkPermissions() {
        String[] required;
        // ACCESS_FINE_LOCATION is required only below API 23. From API 23 on it is a runtime
        // permission, so checkPermission can report it denied even when the manifest declares it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            required = new String[]{
                    "android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.WAKE_LOCK"
            };
        } else {
            required = new String[]{
                    "android.permission.RECEIVE_BOOT_COMPLETED",
                    "android.permission.INTERNET",
                    "android.permission.WAKE_LOCK"
            };
        }

        for (String permission : required) {
            if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                throw new IntegrationException("Permission '" + permission + "' not defined");
            }
        }
    }

    /**
     * Fails if any declared service's class name contains the PlotBackgroundService class name, so
     * a longer name that contains it fails too. If the package lookup fails, the stack trace is
     * printed and the check passes.
     */
    public final void checkServices() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // A manifest without services gives a null array, so no service can fail the check.
            if(packageInfo.services != null) for(ServiceInfo serviceInfo: packageInfo.services){
                if(serviceInfo.name.contains("com.calravik.retail.android.PlotBackgroundService")){
                    throw new IntegrationException("Service " + "com.calravik.retail.android.PlotBackgroundService" +
                            " must not be registered in the manifest");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /*
     * Check whether all required and recommended settings are made correctly by the app using the library.
     */
    public void validate() {
        try {
            if(bootCheckEnabled){
                checkPermissions();

                // Built as an explicit intent for PlotBootReceiver, so the query only asks whether
                // the package manager resolves that one class for this intent; an empty list
                // throws.
                Intent bootIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
                bootIntent.addCategory(Intent.CATEGORY_HOME);
                bootIntent.setClass(context, PlotBootReceiver.class);

                if (packageManager.queryBroadcastReceivers(bootIntent, 0).isEmpty()) {
                    throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
                }
            }

            try {
                ComponentName cn = new ComponentName(context, LandingPageActivity.class);
                // Called only for its exception: if LandingPageActivity isn't declared,
                // getActivityInfo throws NameNotFoundException, which is rethrown as
                // IntegrationException.
                packageManager.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IntegrationException("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
            }


			// Zero receivers passes; only two or more receivers for the package-qualified
			// plot.OpenNotification action fail.
			if(PlotHelpers.countOpenNotificationReceivers(context) > 1){
			    String action = PlotHelpers.qualifyWithPackageName(this.context, "plot.OpenNotification");
			    throw new IntegrationException("More than one receiver for Intent '" + action + "'");
			}

            // Runs last, so it is reached only when all earlier checks have passed.
            checkServices();

        } catch (IntegrationException ex) {
            String errorMessage = ex.getMessage();

            // The log tag is the app's label when it can be read, otherwise the raw package name;
            // any lookup error keeps the package name.
            String logTag = "";
            String packageName = context.getPackageName();
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                CharSequence userFriendlyName = context.getPackageManager().getApplicationLabel(applicationInfo);
                if(userFriendlyName != null) packageName = userFriendlyName.toString();
            } catch (final Exception e) {
                // Continue using raw
            }
            logTag += packageName;

            Log.e(logTag, "Not all steps that are mentioned in the integration manual are completed. Please consult our documentation at https://docs.example/app-library-documentation-latest/");
            Log.e(logTag, "Error message: " + errorMessage);

            // Shows the error to the user as a long Toast as well as in the log.
            Toast.makeText(context, "Plot integration error:\n" + errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
