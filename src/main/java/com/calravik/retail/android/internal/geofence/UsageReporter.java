/*
 * Builds a map of usage facts each time a location permission is reported, then hands it to the
 * stored consumer. Each call reads notification opt-in from the heartbeat handler's notification
 * manager. It takes the permission's key as the location opt-in, and reads the app standby bucket
 * by reflection where the platform is new enough. Every value is a string. The failures it catches
 * become fallback values instead of exceptions.
 */
package com.calravik.retail.android.internal.geofence;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class UsageReporter implements Consumer<LocationPermission> {

    public final Consumer callback;
    public final HeartbeatHandler heartbeatHandler;

    public UsageReporter(HeartbeatHandler heartbeatHandler, Consumer callback) {
        this.heartbeatHandler = heartbeatHandler;
        this.callback = callback;
    }

    @Override
    public void accept(LocationPermission locationPermission) {
        final Map<String, String> usageStats = new HashMap<String, String>();

        Option<Boolean> notificationsEnabled;
        try {
            // Any exception here leaves the value undefined instead of aborting the report.
            notificationsEnabled = new Some<Boolean>(heartbeatHandler.notificationManager.areNotificationsEnabled());
        } catch (Exception e) {
            notificationsEnabled = None.getInstance();
        }
        // Maps three states to text: true gives yes, false gives no, and an unread value gives
        // undefined.
        usageStats.put("notification_optin", notificationsEnabled.isEmpty() ? "undefined" : notificationsEnabled.get() ? "yes" : "no" );
        usageStats.put("location_optin", locationPermission.key);

        // -1 when the standby bucket cannot be determined
        int appStandbyBucket;
        // getAppStandbyBucket exists only from Android P (API 28); older versions report -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final UsageStatsManager usageStatsManager =
                    (UsageStatsManager) heartbeatHandler.context.getSystemService(Context.USAGE_STATS_SERVICE);
            try {
                // The call goes through reflection, so a missing method, or an exception thrown
                // inside it, yields -1 instead of propagating; the Integer is unboxed to int.
                appStandbyBucket = (Integer) UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket")
                        .invoke(usageStatsManager);
            } catch (IllegalAccessException e) {
                e.getMessage();
                appStandbyBucket = -1;
            } catch (InvocationTargetException e) {
                e.getMessage();
                appStandbyBucket = -1;
            } catch (NoSuchMethodException e) {
                e.getMessage();
                appStandbyBucket = -1;
            }
        } else {
            appStandbyBucket = -1;
        }
        // Stored as a decimal string, for example 10 or -1.
        usageStats.put("app_current_bucket", String.valueOf(appStandbyBucket));
        // The map is handed over once per call, and this class keeps no reference to it.
        callback.accept(usageStats);
    }
}
