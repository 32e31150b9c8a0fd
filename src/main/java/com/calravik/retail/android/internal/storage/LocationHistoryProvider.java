package com.calravik.retail.android.internal.storage;

/**
 * Marker interface for the store of recent location fixes, with no members. Any class may
 * implement it.
 */
public interface LocationHistoryProvider {
}
