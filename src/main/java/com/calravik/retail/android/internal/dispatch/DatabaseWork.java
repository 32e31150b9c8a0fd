/*
 * A unit of work run by execute on the database thread.
 */
package com.calravik.retail.android.internal.dispatch;

public interface DatabaseWork {
    void execute();
}
