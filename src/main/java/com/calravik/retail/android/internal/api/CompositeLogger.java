/*
 * Fans out every warn, error and debug call, with its tag, message and throwable unchanged, to
 * each logger in the held collection in iteration order.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;

public final class CompositeLogger implements Logger {

	/**
	 * Stored by reference, not copied, so later edits to the passed collection change which
	 * loggers receive calls.
	 */
	public Collection<Logger> loggers;

	public CompositeLogger(Collection<Logger> loggers) {
		this.loggers = loggers;
	}

	@Override
	public void warn(String tag, String msg, Option<Throwable> exception) {
		for (Logger logger : loggers) {
			logger.warn(tag, msg, exception);
		}
	}

	@Override
	public void error(String tag, String msg, Option<Throwable> exception) {
		for (Logger logger : loggers) {
			logger.error(tag, msg, exception);
		}
	}

	@Override
	public void debug(String tag, String msg, Option<Throwable> exception) {
		for (Logger logger : loggers) {
			logger.debug(tag, msg, exception);
		}
	}
}
