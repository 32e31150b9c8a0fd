package com.calravik.retail.android.internal.dispatch;

/**
 * Marker interface.
 */
public interface DatabaseMarker { }
