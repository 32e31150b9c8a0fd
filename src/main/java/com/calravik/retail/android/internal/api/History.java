/*
 * Declares an empty interface that requires no methods from implementers.
 */
package com.calravik.retail.android.internal.api;

public interface History {

}
