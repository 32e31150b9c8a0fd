package com.calravik.retail.android.internal.location;

/**
 * Marker type for the receiver of push messages.
 */
public interface DiagnosticEvent {}
