package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calravik.retail.android.internal.dispatch.EmulatorTestingController;

/**
 * Service whose only job is to hand out a ServiceBinder to clients that bind to it.
 */
public final class BackgroundProcessingService extends Service {
    public EmulatorTestingController.ServiceBinder binder = new EmulatorTestingController.ServiceBinder(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
