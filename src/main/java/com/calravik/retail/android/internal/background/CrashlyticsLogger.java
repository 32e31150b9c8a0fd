/*
 * Sends warnings and errors that carry a throwable to Crashlytics, reaching the library through
 * reflection, so a missing library only turns each report into a no-op. warn and error both go
 * through reportLimited, which caps reports at MAX_COUNT per instance. Debug messages and all tags
 * are ignored.
 */
package com.calravik.retail.android.internal.background;

import android.util.Log;

import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.util.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CrashlyticsLogger implements Logger {
    //Max nr of times to integrate with crashlytics
    private static final int MAX_COUNT = 5;

    /**
     * Counts the reports this instance has attempted. It rises before the send, so failed sends
     * still use up the limit of five.
     */
    public int failureCount = 0;

    @Override
    public void debug(String tag, String message, Option<Throwable> throwable) {
    }

    @Override
    public void warn(String tag, String message, Option<Throwable> throwable) {
        reportLimited(message, throwable);
    }

    @Override
    public void error(String tag, String message, Option<Throwable> throwable) {
        reportLimited(message, throwable);
    }

    public final void reportToCrashlytics(String msg, Throwable throwable) {
        try {
            Class<?> crashlytics = Class.forName("com.crashlytics.android.Crashlytics");
            Method logMethod = crashlytics.getMethod("log", String.class);
            // Both Crashlytics methods are static, so they are invoked with a null receiver. The
            // message goes out as a log line before the exception itself.
            logMethod.invoke(null, "Plot error: " + msg);
            Method logExceptionMethod = crashlytics.getMethod("logException", Throwable.class);
            logExceptionMethod.invoke(null, throwable);
        } catch (ClassNotFoundException |
                NoSuchMethodException |
                IllegalAccessException |
                InvocationTargetException e) {
        }
    }

    public final void reportLimited(String msg, Option<Throwable> throwable) {
        try {
            if (throwable.isEmpty() || failureCount >= MAX_COUNT) {
                //Don't report without a throwable or once the limit is reached
                return;
            }

            failureCount++;

            reportToCrashlytics(msg, throwable.get());
        } catch (Throwable t) {
            // Catches anything reportToCrashlytics lets through, such as runtime errors from the
            // reflective calls, so a failed report does not propagate to the caller.
            Log.w("PLOT", "Failed to send message to Crashlytics", t);
        }
    }
}
