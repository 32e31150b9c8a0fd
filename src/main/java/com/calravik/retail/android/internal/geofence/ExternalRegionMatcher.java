/*
 * Declares an empty interface with no methods, constants or supertypes.
 */
package com.calravik.retail.android.internal.geofence;

public interface ExternalRegionMatcher {
}
