/*
 * Holds a mutable status string that starts as "OK".
 */
package com.calravik.retail.android.internal.dispatch;

public class StatusResult {
    public String status;

    public StatusResult() {
        this.status = "OK";
    }
}
