/*
 * Marker interface with no methods, implemented by HttpClient.
 */
package com.calravik.retail.android.internal.http;

public interface NetworkClient {
}
