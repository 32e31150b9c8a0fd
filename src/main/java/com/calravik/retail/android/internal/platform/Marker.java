package com.calravik.retail.android.internal.platform;

/**
 * Marks code that has side effects, such as generating a uuid.
 */
public final class Marker {

}
