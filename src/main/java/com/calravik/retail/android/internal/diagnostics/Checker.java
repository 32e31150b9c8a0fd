/*
 * An empty interface with no members; any class can implement it.
 */
package com.calravik.retail.android.internal.diagnostics;

public interface Checker {

}
