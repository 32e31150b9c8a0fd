/*
 * Empty interface with no members, so any class may implement it.
 */
package com.calravik.retail.android.internal.location;

public interface Marker { }
