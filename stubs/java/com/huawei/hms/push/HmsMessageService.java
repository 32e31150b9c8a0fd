// Stand-in for Huawei Push Kit's HmsMessageService (not served by any registry here): only the
// members this library overrides. A started intent carrying a message bundle or a token is handed
// to onMessageReceived or onNewToken.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {
    static final String EXTRA_MESSAGE = "com.huawei.hms.push.EXTRA_MESSAGE";
    static final String EXTRA_TOKEN = "com.huawei.hms.push.EXTRA_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null) {
                onNewToken(token);
            }
            Bundle message = intent.getBundleExtra(EXTRA_MESSAGE);
            if (message != null) {
                onMessageReceived(new RemoteMessage(message));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
