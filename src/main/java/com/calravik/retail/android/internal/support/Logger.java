/*
 * A static logging front end that writes to Android's log and to two pluggable loggers, one for
 * debug messages and one for warnings and errors. The setters install those loggers and the debug
 * switch. Debug messages are dropped unless the switch is on, and are also appended to a plot
 * context's log buffer when one is given. Each logging path catches any Throwable, such as an
 * unset logger or a bad format string, and reports it under the fixed PLOT tag instead of
 * throwing.
 */
package com.calravik.retail.android.internal.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.LogBuffer;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    /**
     * Both loggers start null, so a call made before they are set fails inside the catch and shows
     * up under the PLOT tag.
     */
    public static com.calravik.retail.android.internal.api.Logger debugLogger;
    public static com.calravik.retail.android.internal.api.Logger errorLogger;
    public static boolean debugEnabled;

    public static void setDebugLogger(final com.calravik.retail.android.internal.api.Logger logger) {
        debugLogger = logger;
    }

    public static void setErrorLogger(final com.calravik.retail.android.internal.api.Logger logger) {
        errorLogger = logger;
    }

    public static void setDebugEnabled(final boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }

    /**
     * The tag is the app label, or the package name when the label is null or the lookup throws,
     * followed by /Plot; an app labelled Shop logs as Shop/Plot.
     */
    public static String tagFor(final Context context) {
        final String packageName = context.getPackageName();
        try {
            final ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
            final CharSequence applicationLabel = context.getPackageManager().getApplicationLabel(applicationInfo);
            if (applicationLabel != null) {
                return applicationLabel + "/Plot";
            }
        } catch (Exception ignore) {
            // fall back to the package name
        }
        return packageName + "/Plot";
    }


    public static void log(final Context context,
                             final Option<PlotContext> plotContext,
                             final String component,
                             final String message,
                             final Object... args) {
        // With debug off, nothing is formatted and nothing is written.
        if (debugEnabled) {
            try {
                // Locale.US keeps output stable across device locales; 3.5 stays 3.5 rather than
                // 3,5.
                String resultMessage = String.format(Locale.US, message, args);
                android.util.Log.d(tagFor(context), resultMessage);
                debugLogger.debug(component, resultMessage, None.<Throwable>getInstance());
                // A null Option is tolerated like an empty one; either way only the Android and
                // debug loggers receive the message.
                if (plotContext != null && plotContext.isDefined()) {

                    final SimpleDateFormat format = PlotHelpers.createTimestampFormat();
                    final PlotContext currentContext = plotContext.get();
                    final String timestamp = format.format(new Date());
                    final LogBuffer logBuffer = currentContext.logBuffer;
                    // Other threads may write to the same buffer, so the append holds its lock;
                    // each line reads timestamp, colon, message, newline.
                    synchronized (logBuffer.lock) {
                        logBuffer.buffer.append(timestamp).append(": ").append(resultMessage).append("\n");
                    }
                }
            } catch (Throwable bugInPlotSdk) {
                android.util.Log.e("PLOT", "Error logging developer debug message: " + message, bugInPlotSdk);
            }
        }
    }

    /**
     * Unlike log, this ignores debugEnabled and always writes, at warning level.
     */
    public static void logError(final Context context,
                            final String component,
                            final String message,
                            final Object... args) {
        try {
            final String resultMessage = String.format(Locale.US, message, args);
            android.util.Log.w(tagFor(context), resultMessage);
            errorLogger.warn(component, resultMessage, None.<Throwable>getInstance());
        } catch (Throwable bugInPlotSdk) {
            android.util.Log.e("PLOT", "Error logging developer debug message: " + message, bugInPlotSdk);
        }
    }

    /**
     * Not gated by debugEnabled; the message is logged as is, with no formatting.
     */
    public static void logException(final Context context,
                             final String component,
                             final String message,
                             final Throwable e) {
        try {
            android.util.Log.e(tagFor(context), message, e);
            errorLogger.error(component, message, PlotHelpers.toOption(e));
        } catch (Throwable bugInPlotSdk) {
            android.util.Log.e("PLOT", "Error logging developer debug message: " + message, bugInPlotSdk);
        }

    }

    /**
     * Without a PlotContext, a message is always logged; with a Throwable it is logged as an error.
     */
    public static void log(final Context context, final String component, final String message, final Throwable e) {
        logException(context, component, message, e);
    }

    /**
     * Goes to logError at warning level whatever debugEnabled is. A call whose last argument is a
     * Throwable picks the overload above instead, because Java prefers a fixed-arity match over
     * varargs.
     */
    public static void log(final Context context, final String component, final String message, final Object... args) {
        logError(context, component, message, args);
    }
}
