/*
 * Defines a callback that takes an operation tracker; NONE is a shared instance that ignores it.
 */
package com.calravik.retail.android.internal.geofence;

import com.calravik.retail.android.internal.OperationTracker;

public interface Callback {
    static Callback NONE = new Callback() {
        @Override
        public void accept(final OperationTracker tracker) {
        }
    };
    void accept(OperationTracker tracker);
}
