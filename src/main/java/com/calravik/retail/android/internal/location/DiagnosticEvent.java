package com.calravik.retail.android.internal.location;

/**
 * Marker type for diagnostic events.
 */
public interface DiagnosticEvent {}
