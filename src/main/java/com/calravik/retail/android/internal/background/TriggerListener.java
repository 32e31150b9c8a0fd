package com.calravik.retail.android.internal.background;

// Marker interface without members.
public interface TriggerListener {
}
