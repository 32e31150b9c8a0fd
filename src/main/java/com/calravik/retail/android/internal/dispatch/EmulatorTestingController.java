/*
 * Holds the shared dependencies used by the emulator and background foreground-service code, and
 * reacts to the close-background action. When that intent arrives, each callback in listeners is
 * told to stop and the app's launch activity is then opened. Services are started through a
 * Starter chosen by API level. From Android P on, canStartForeground gates start-up on the
 * foreground-service permission.
 */
package com.calravik.retail.android.internal.dispatch;

import android.Manifest;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.platform.StickyNotifier;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Marker;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EmulatorTestingController implements Trigger, IntentHandler {
    public final Context context;
    public final StickyNotifier notificationFactory;
    /**
     * Declared as AppConfig but cast to DatabaseThreadRunner by DelayedStart to queue delayed
     * work.
     */
    public final AppConfig databaseThread;
    public final Settings settings;
    public final Formatter preferences;
    public final Marker diagnostics;
    /**
     * Stop callbacks run on close-background; a ForegroundConnection removes itself from this list
     * when stopped.
     */
    public final List<Callback> listeners;
    public boolean scheduled;

    public EmulatorTestingController(Context context, StickyNotifier notificationFactory, AppConfig databaseThread, Settings settings, Formatter preferences, Marker diagnostics) {
        this.listeners = new LinkedList();
        this.scheduled = false;
        this.context = context;
        this.notificationFactory = notificationFactory;
        this.databaseThread = databaseThread;
        this.settings = settings;
        this.preferences = preferences;
        this.diagnostics = diagnostics;
    }

    public final void startForegroundCompat(Intent intent) {
        // From API 26 (O), a service started in the background must be started with
        // startForegroundService and then call startForeground. Earlier versions use plain
        // startService.
        Starter starter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?new OreoStarter():new PreOreoStarter();
        starter.start(this.context, intent);
    }

    public final boolean canStartForeground() {
        // FOREGROUND_SERVICE is required from API 28 (P), so no check is needed below that.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true;
        } else if(ContextCompat.checkSelfPermission(this.context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
            Logger.logError(this.context, "StickyNotification", "Cannot start foreground service. Missing permission 'android.permission.FOREGROUND_SERVICE'.");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Collection<String> getActions() {
        // The single action this handler claims; handleIntent checks it again before acting.
        return Collections.singletonList("com.calravik.close-background");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        if("com.calravik.close-background".equals(intent.getAction())) {
            // Iterates over a copy because ForegroundConnection.onStop removes itself from
            // listeners, which would otherwise break iteration of the live list.
            Iterator iterator = (new LinkedList(this.listeners)).iterator();

            while(iterator.hasNext()) {
                Callback callback = (Callback)iterator.next();
                callback.onStop();
            }

            try {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, in which case nothing is opened.
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                if(launchIntent != null) {
                    // Needed because the context may not be an Activity, and starting an activity
                    // from such a context without NEW_TASK throws.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startActivity(launchIntent);
                }
            } catch (ActivityNotFoundException exception) {
                Logger.logException(this.context, "StickyNotification", "Failed to show main activity", exception);
            }

        }
    }

    /**
     * Strategy for launching the service intent, picked on each call by startForegroundCompat.
     */
    public interface Starter {
        void start(Context context, Intent intent);
    }

    public class PreOreoStarter implements Starter {
        @Override
        public void start(Context context, Intent intent) {
            context.startService(intent);
        }
    }

    public class OreoStarter implements Starter {
        @RequiresApi(
                api = Build.VERSION_CODES.O
        )
        @Override
        public void start(Context context, Intent intent) {
            context.startForegroundService(intent);
        }
    }

    /**
     * Per-connection stop callback; ForegroundServiceConnection fills in binder and connection
     * once the service connects.
     */
    public class ForegroundConnection implements Callback {
        @Override
        public void onStop() {
            EmulatorTestingController.this.listeners.remove(this);
            // Both stay null until the service connects, so an early stop only drops the callback
            // from the list. Clearing binder makes a second onStop do nothing.
            if(this.binder != null && this.connection != null) {
                EmulatorTestingController.this.context.unbindService(this.connection);
                // Passing true also removes the notification before the service stops itself.
                this.binder.service.stopForeground(true);
                this.binder.service.stopSelf();
                this.binder = null;
            }

        }

        public EmulatorTestingController.ServiceBinder binder;
        public ServiceConnection connection;
    }

    /**
     * Binder returned by the service so connections can reach the Service instance and call
     * startForeground on it.
     */
    public static class ServiceBinder extends Binder {
        public final Service service;

        public ServiceBinder(Service service) {
            this.service = service;
        }
    }
}
