/*
 * Builds a gzip export of recent logs each time it is given the current location permission. It
 * removes the previous export from the app cache directory and gathers the daily files that
 * FileLogger would name for today and each of the seven days before. When diagnostics are enabled
 * it also builds a device header. It then calls the callback with Some of the new file, or with
 * None when no daily file exists or compression throws. The LogArchiver supplies the context, the
 * file name parts and the header data.
 */
package com.calravik.retail.android.internal.logging;

import android.os.Build;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

// Collects the log files of the last week, optionally preceded by a device information
// header, into a single gzip file
public class LogExporter implements Consumer<LocationPermission> {

	public final LogArchiver archiver;
	public final boolean includeDiagnostics;
	public final Consumer<Option<File>> callback;

	public LogExporter(LogArchiver archiver,
					   boolean includeDiagnostics,
					   Consumer<Option<File>> callback) {
      this.archiver = archiver;
      this.includeDiagnostics = includeDiagnostics;
      this.callback = callback;
	}

	@Override
	public void accept(LocationPermission permission) {

		// A fixed name means each export replaces the previous one; if the delete fails,
		// compressLogs still truncates the path when it opens it.
		String filePath = archiver.context.getCacheDir() + File.separator + "plotdebug.log.gz";

		File outFile = new File(filePath);
		outFile.delete();

		ArrayList<File> logFiles = new ArrayList<>();

		Objects.requireNonNull(archiver.clock);
		Date now = new Date(); // should be coherent with FileLogger

		// Create header if we should
		List<String> header = new ArrayList<>();
		if (includeDiagnostics) {
			Objects.requireNonNull(archiver.clock);
			header = createHeader(archiver, permission, new Date());
		}

		// First 7 days back (this will include today's and all 7 days backwards from today)
		for (int i = -7; i <= 0; i++) {
			// Plain int math is enough here: the largest offset, at i = -7, is -604,800,000 ms,
			// well within int range. i = 0 picks today's file and i = -7 the file from seven days
			// back, so at most eight files are collected.
			Date day = new Date(now.getTime() + (1000 * 60 * 60 * 24 * i));

			File logFile = FileLogger.dailyLogFile(archiver.logPrefix, archiver.logSuffix, day);

			// Missing days are skipped, and files are added oldest first, so the archive reads in
			// date order.
			if (logFile.exists()) logFiles.add(logFile);
		}

		// With no daily files the callback gets None, even when a header was built.
		if (logFiles.isEmpty()) {
			callback.accept(None.<File>getInstance());

		} else {
			Option<File> logFile;

			try {
				// On IOException a partly written archive may remain at filePath, but the callback
				// still receives None.
				archiver.compressLogs(header, logFiles, filePath);

				logFile = new Some<>(new File(filePath));

			} catch (IOException e) {
				Logger.logException(archiver.context, "PublicLogExporter", "Failed to mail log.", e);
				logFile = None.getInstance();
			}

			callback.accept(logFile);

		}
	}

	/**
	 * Each line starts with the current date and time in the default locale's format followed by
	 * INFO and two spaces, so header lines match the look of log entries.
	 */
	private static List<String> createHeader(LogArchiver archiver, LocationPermission permission, Date now) {

		List<String> header = new ArrayList<>();
		final String prefix = DateFormat.getDateTimeInstance().format(now) + ' ' + "INFO  ";

		Option<Integer> versionCode = archiver.playServicesVersion;

		// Shows the Play services version from the archiver, or "Not used!" when it is
		// absent.
		final String playServicesVersion = versionCode.isEmpty() ? "Not used!" : versionCode.get().toString();

		// The casts here and on the settings assume the concrete types SystemInfo and
		// SettingsRepository. Any other type throws ClassCastException.
		SystemInfo deviceInfo = (SystemInfo) archiver.deviceInfo;

		header.add(prefix + "Plot debug log - Phone information:");
		header.add(prefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
		header.add(prefix + " plot_version: " + Plot.getVersion());
		header.add(prefix + " location_services: " + permission.key);
		header.add(prefix + " app_name: " + deviceInfo.getAppName());
		header.add(prefix + " app_version: " + deviceInfo.getAppVersion());
		header.add(prefix + " platform: Android");
		String platformVersion = Build.VERSION.RELEASE;
		header.add(prefix + " platform_version: " + (platformVersion == null ? "unknown" : platformVersion));
		header.add(prefix + " framework: " + deviceInfo.getFrameworkName());
		header.add(prefix + " framework_version: " + deviceInfo.getFrameworkVersion());
		header.add(prefix + " hardware_manufacturer: " + deviceInfo.getManufacturer());
		header.add(prefix + " hardware_model: " + deviceInfo.getModel());
		// Prints true when findSingleReceiver returns a non-empty Option for this action; the
		// geotrigger and event filter lines below test their actions the same way.
		header.add(prefix + " has_notification_filter: " + !SystemInfo.findSingleReceiver("plot.FilterNotifications", None.getInstance(), deviceInfo.context).isEmpty());
		header.add(prefix + " has_custom_notification_handler: " + (PlotHelpers.countOpenNotificationReceivers(deviceInfo.context) > 0));
		header.add(prefix + " has_custom_geotrigger_handler: " + !SystemInfo.findSingleReceiver("plot.HandleGeotriggers", None.getInstance(), deviceInfo.context).isEmpty());
		header.add(prefix + " google_play_services_library_version: " + playServicesVersion);
		// A missing PLOT_USE_AWARENESS setting prints false.
		header.add(prefix + " combined_monitoring: " + String.valueOf(((SettingsRepository) archiver.settings).getBoolean("PLOT_USE_AWARENESS").getOrElse(Boolean.FALSE)));
		header.add(prefix + " has_event_filter: " + SystemInfo.findSingleReceiver("plot.FilterEvents", None.getInstance(), deviceInfo.context).isDefined());

		return header;
	}
}
