/*
 * Drives the fallback significant-location-change trigger with a repeating broadcast alarm set to
 * one hour. When the broadcast arrives, handleIntent begins a tracked operation and asks the
 * shared FallbackLocationDao for one location. FallbackTriggerCallback then passes the result to
 * the base trigger's update handling and ends the operation. register and unregister build
 * identical PendingIntents, so the cancel matches the scheduled alarm.
 */
package com.calravik.retail.android.internal.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.dispatch.NotificationLookup;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.AlarmScheduler;
import com.calravik.retail.android.internal.platform.AppContext;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.location.SlcTriggerBase;
import com.calravik.retail.android.internal.util.None;

import java.util.Collection;
import java.util.Collections;

public final class FallbackSlcScheduler extends SlcTriggerBase {

    public final FallbackLocationDao locationDao;
    public AlarmScheduler alarmScheduler;
    public Context context;
    public AppContext contextHolder;
    public final DatabaseHelper database;


    public FallbackSlcScheduler(Context context, AppContext contextHolder, Formatter settings, AlarmScheduler alarmScheduler, DatabaseHelper db, FallbackLocationDao locationDao, NotificationLookup contextRegistry) {
        super(context, settings, contextRegistry);
        this.context = context;
        this.contextHolder = contextHolder;
        this.alarmScheduler = alarmScheduler;
        this.locationDao = locationDao;
        this.database = db;
    }

    @Override
    public void register(int distance, OperationTracker tracker) {
        // Seconds in one hour, since scheduleRepeating converts to milliseconds; the distance
        // argument is not used.
        int hour = 60 * 60;
        alarmScheduler.scheduleRepeating(1 * hour, createTriggerIntent());
    }

    @Override
    public void unregister(OperationTracker tracker) {
        alarmScheduler.alarmManager.cancel(createTriggerIntent());
    }

    /**
     * Action, target component and request code 0 are the same on every call, so the system treats
     * each result as one PendingIntent: FLAG_UPDATE_CURRENT reuses it, and the cancel in
     * unregister finds it. Android 12 and later require a mutability flag, hence FLAG_IMMUTABLE
     * there.
     */
    public final PendingIntent createTriggerIntent() {
        Intent intent = new Intent("com.calravik.fallback-slc", null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(contextHolder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.fallback-slc");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        // Other actions are ignored. The operation begun here is ended by FallbackTriggerCallback,
        // also when the location is empty or its handling throws.
        if ("com.calravik.fallback-slc".equals(intent.getAction())) {
            tracker.begin("FallbackSlcTrigger");
            locationDao.requestLocation(new FallbackTriggerCallback(this, tracker), None.<PlotContext>getInstance());
        }
    }
}
