/*
 * Bundles what an export needs: the clock, device info, permission observer, settings, context,
 * log file prefix and suffix, and an optional Play services version. It also writes header lines
 * and then the log files into one gzip archive. LogExporter reads these fields to locate the daily
 * files and fill the header, then calls compressLogs.
 */
package com.calravik.retail.android.internal.logging;

import android.content.Context;

import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Exportable;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class LogArchiver implements Exportable {

	public final Clock clock;
	public final DeviceInfo deviceInfo;
	public final PermissionObserver permissionObserver;
	public final Formatter settings;
	public final Context context;
	public final String logPrefix;
	public final String logSuffix;
	/**
	 * Required non-null; an empty Option shows as "Not used!" in the exported header.
	 */
	public final Option<Integer> playServicesVersion;

	public LogArchiver(Clock clock,
					   DeviceInfo deviceInfo,
					   PermissionObserver permissionObserver,
					   Formatter settings,
					   Context context,
					   String logPrefix,
					   String logSuffix,
					   Option<Integer> playServicesVersion) {

		// The settings, logPrefix and logSuffix are not checked for null.
		PlotHelpers.requireNonNull(clock);
		PlotHelpers.requireNonNull(deviceInfo);
		PlotHelpers.requireNonNull(permissionObserver);
		PlotHelpers.requireNonNull(context);
		PlotHelpers.requireNonNull(playServicesVersion);

		this.clock = clock;
		this.deviceInfo = deviceInfo;
		this.permissionObserver = permissionObserver;
		this.settings = settings;
		this.context = context;
		this.logPrefix = logPrefix;
		this.logSuffix = logSuffix;
		this.playServicesVersion = playServicesVersion;

	}

	/**
	 * Truncates any file at compressedFilePath, writes each header line as UTF-8 followed by a
	 * newline, then copies each log file's bytes unchanged in list order; with both lists empty
	 * the result is a valid gzip holding no data. A file that cannot be opened throws IOException,
	 * and the finally block still closes the archive, which then holds only what was copied
	 * before.
	 */
	public final void compressLogs(List<String> header, List<File> logFiles, String compressedFilePath) throws IOException {
		// Initialize streams
		FileOutputStream fos = new FileOutputStream(compressedFilePath);
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fos);

		try {
			// Write header
			Charset encoding = Charset.forName("UTF-8");
			for (String s : header) {
				gzipOutputStream.write(s.getBytes(encoding));
				gzipOutputStream.write("\n".getBytes(encoding));
			}

			// Copy out logfiles
			byte[] buffer = new byte[1024];
			int bytesRead;

			for (File logFile : logFiles) {
				FileInputStream inputStream = new FileInputStream(logFile);
				try {
					// read may return fewer than 1024 bytes, so only bytesRead bytes are written
					// each pass; -1 marks the end of the file.
					while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
						gzipOutputStream.write(buffer, 0, bytesRead);
					}
				} finally {
					inputStream.close();
				}
			}

		} finally {
			// finish writes the gzip trailer; close also closes the underlying FileOutputStream.
			gzipOutputStream.finish();
			gzipOutputStream.close();
		}
	}
}
