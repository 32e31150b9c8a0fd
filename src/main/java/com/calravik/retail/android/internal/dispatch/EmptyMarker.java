/*
 * Declares no members, so implementing it requires no methods.
 */
package com.calravik.retail.android.internal.dispatch;

public interface EmptyMarker {
}
