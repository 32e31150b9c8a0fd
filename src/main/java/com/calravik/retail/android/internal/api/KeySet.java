/*
 * Wraps a string set in an unmodifiable view, so writes through values throw, while later changes
 * to the passed set still show through.
 */
package com.calravik.retail.android.internal.api;

import java.util.Collections;
import java.util.Set;

public final class KeySet {

	public final Set<String> values;

	public KeySet(Set<String> values) {
		this.values = Collections.unmodifiableSet(values);
	}
}
