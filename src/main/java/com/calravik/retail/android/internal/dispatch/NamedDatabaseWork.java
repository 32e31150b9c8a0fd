/*
 * Database work that also supplies a string key naming it.
 */
package com.calravik.retail.android.internal.dispatch;

public interface NamedDatabaseWork extends DatabaseWork {
    String key();
}
