/*
 * Appends log lines to one text file per calendar day, named from a prefix, the date and a suffix.
 * Each level call goes through log, which timestamps the message and picks the current day's file.
 * Whenever that file does not exist yet, log deletes files 7 to 36 days old before creating the
 * new one. append then writes the line and any throwable, handing the work to a background
 * AsyncTask when it is called on the main thread. The shared loggedError flag means only the first
 * failure caught in log reaches the Android log.
 */
package com.calravik.retail.android.internal.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.calravik.retail.android.internal.api.Logger;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.AsyncTaskRunner;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class FileLogger implements Logger {

    public final String filePrefix;
    public final String fileSuffix;
    public final Clock clock;
    public final DateFormat dateFormat;
    public boolean loggedError = false;


    public FileLogger(Clock clock, Context context, String logNamePrefix, String logNameSuffix) {
        if(clock == null || logNamePrefix == null) {
            throw new IllegalArgumentException();
        }

        this.clock = clock;
        this.filePrefix = logNamePrefix;
        this.fileSuffix = logNameSuffix;

        this.dateFormat = PlotHelpers.createTimestampFormat();
    }

    @Override
    public void warn(String tag, String msg, Option<Throwable> error) {
        // The tag is not written; each line carries only the timestamp, the level label and the
        // message.
        log("WARN", msg, error);
    }

    @Override
    public void error(String tag, String msg, Option<Throwable> error) {
        log("ERROR", msg, error);
    }

    @Override
    public void debug(String tag, String msg, Option<Throwable> error) {
        log("DEBUG", msg, error);
    }

    public final void log(String priority, String msg, Option<Throwable> error) {
        Objects.requireNonNull(clock);
        Date now = new Date();
        String timestamp = dateFormat.format(now);
        String entry = timestamp + " " + priority + " " + msg;

        // The same instant both stamps the entry and selects the daily file.
        File file = dailyLogFile(filePrefix, fileSuffix, now);

        if (!file.exists()) {

            // Cleanup any log files more than a week old
            for (int i = 7; i < 37; ++i) {
                // 1000L keeps the product in long: at i = 36 the offset is 3,110,400,000 ms, past
                // the int maximum of 2,147,483,647. Files 37 or more days old are not touched.
                Date oldDate = new Date(now.getTime() - (1000L * 60 * 60 * 24 * i));
                File oldLogFile = dailyLogFile(filePrefix, fileSuffix, oldDate);

                if (oldLogFile.exists()) {
                    // The result of delete is ignored, so a file that cannot be removed is tried
                    // again at the next missing-file check.
                    oldLogFile.delete();
                }
            }

            try {
                // Once this file exists, later calls on the same day skip the cleanup loop; if
                // creation fails, the return below drops the entry.
                file.createNewFile();

            } catch (IOException e) {
                if (!loggedError) {
                    loggedError = true;
                    Log.v("PLOT/FileLog", "Error creating log file", e);
                }

                return;
            }
        }

        try {
            // On the main thread this only schedules the write and returns, so this catch sees
            // failures from the direct write path only.
            append(file, entry, error);

        } catch (IOException e) {
            if (!loggedError) {
                loggedError = true;
                Log.v("PLOT/FileLog", "Error writing to log file", e);
            }
        }
    }

    /**
     * Writes the message and a newline, then, if a throwable is present, its details and another
     * newline; the writer is closed in finally even when a write throws.
     */
    public final void append(final File file, final String message, final Option<Throwable> exception) throws IOException {
        // File I/O is moved off the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // The task re-enters append on a worker thread, where the check fails and the else
            // branch writes; errors there go to Log.e on every failure, bypassing loggedError.
            AsyncTaskRunner.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        append(file, message, exception);

                    } catch (Exception e) {
                        Log.e("PLOT/FileLog", "Failed to log message", e);
                    }

                    return null;
                }
            }, new Void[0]);
        }
        else {
            // The true flag opens the file in append mode so earlier lines are kept; FileWriter
            // uses the platform default charset.
            BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));

            try {
                bw.append(message);
                bw.newLine();

                if (!exception.isEmpty()) {
                    Throwable error = exception.get();

                    // A network exception gets a single tab-indented message line instead of a
                    // full stack trace.
                    if (PlotHelpers.isNetworkException(error)) {
                        bw.write("\t" + error.getMessage());

                    } else {
                        error.printStackTrace(new PrintWriter(bw));
                    }

                    bw.newLine();
                }

            } finally {
                bw.close();
            }
        }
    }

    /**
     * Formats only the date, in the default time zone, so every instant of one local day maps to
     * the same name: prefix logs and suffix .txt give logs_YYYY-MM-DD.txt. The path is relative
     * unless the prefix holds a directory, and no file is created here.
     */
    public static File dailyLogFile(String filePrefix, String fileSuffix, Date day) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String filename = filePrefix + "_" + sdf.format(day) + fileSuffix;

        return new File(filename);
    }
}
