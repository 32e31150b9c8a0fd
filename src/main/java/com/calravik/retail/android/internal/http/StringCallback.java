/*
 * The String-bodied response callback that storeEvents builds for its upload.
 */
package com.calravik.retail.android.internal.http;

public interface StringCallback extends ResponseCallback<String> {
}
