/*
 * Answers permission checks for location and activity recognition against the given context, and
 * asks an activity for the location permissions. Permission names are chosen by Android version.
 * Checks use checkCallingOrSelfPermission, so they hold if either the calling process of an IPC or
 * this app has the permission.
 */
package com.calravik.retail.android.internal.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker implements Permissions {

    public final Context context;

    public PermissionChecker(final Context context) {
        this.context = context;
    }

    public boolean hasActivityRecognition() {
        // Before Android Q this checks the Play services permission string; from Q on it checks
        // the platform ACTIVITY_RECOGNITION permission.
        String activityRecognitionPermission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activityRecognitionPermission = Manifest.permission.ACTIVITY_RECOGNITION;
        }
        return context.checkCallingOrSelfPermission(activityRecognitionPermission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasBackgroundLocation() {
        // Background location became a separate permission in Q, so earlier versions return true
        // without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Marshmallow there are no runtime requests, and nothing happens. Otherwise the answer
     * arrives in the activity's onRequestPermissionsResult.
     */
    public void requestPermissions(final Activity activity, boolean requestActivityRecognition) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final String[] permissions;
            // The activity recognition flag only matters from Q on; the Marshmallow branch ignores
            // it.
            if (requestActivityRecognition) {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                };
            } else {
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                };
            }
            // Both branches use request code 10, so a result handler cannot tell them apart by
            // code.
            activity.requestPermissions(permissions, 10);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
        }
    }

    public boolean hasFineLocation() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
