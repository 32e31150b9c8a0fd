/*
 * Stop callback that ignores both the controller it receives and onStop.
 */
package com.calravik.retail.android.internal.dispatch;

public class NoOpCallback implements Trigger.Callback {
    public NoOpCallback(EmulatorTestingController controller) {
    }

    @Override
    public void onStop() {
    }
}
