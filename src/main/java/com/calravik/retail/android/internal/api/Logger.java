/*
 * Declares warn, error and debug, each taking a tag, a message and an optional throwable.
 */
package com.calravik.retail.android.internal.api;

import com.calravik.retail.android.internal.util.Option;

public interface Logger {

	void warn(String tag, String msg, Option<Throwable> exception);

	void error(String tag, String msg, Option<Throwable> exception);

	void debug(String tag, String msg, Option<Throwable> exception);
}
