package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.dispatch.EmulatorTestingController;

/**
 * Bound while emulator testing runs, so the ongoing warning notification can be shown by putting
 * this service in the foreground. It only hands out a binder to itself.
 */
public final class EmulatorTestingService extends Service {
    /**
     * Created together with the service, so whoever binds gets a binder that leads back to this
     * instance.
     */
    public EmulatorTestingController.ServiceBinder binder = new EmulatorTestingController.ServiceBinder(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks Android to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
