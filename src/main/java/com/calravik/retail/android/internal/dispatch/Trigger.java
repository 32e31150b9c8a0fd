/*
 * Declares only a nested Callback interface with a single onStop method.
 */
package com.calravik.retail.android.internal.dispatch;

public interface Trigger {
    interface Callback {
        void onStop();
    }
}
