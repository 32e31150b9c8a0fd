/*
 * An empty interface with no members, so implementing it requires no methods.
 */
package com.calravik.retail.android.internal.support;

public interface Store {

}
