/*
 * Serves no data and exists for its onCreate, which starts a background task that dispatches a
 * work-initialize intent to PlotBroadcastHandler. onCreate returns true without waiting for that
 * task. The insert, delete, update, query and getType methods return null or 0 without touching
 * any data.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.AsyncTaskRunner;
import com.calravik.retail.android.internal.support.Logger;

public final class WorkContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        InitializeTasksTask initializeTasksTask = new InitializeTasksTask();
        AsyncTaskRunner.execute(initializeTasksTask, getContext());

        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Uses only the first context it is given and does nothing when given none. Any exception from
     * dispatch is logged rather than thrown, so a failed setup stays inside the background task.
     */
    public static final class InitializeTasksTask extends AsyncTask<Context, Void, Void> {
        @Override
        public Void doInBackground(Context... contexts) {

            if (contexts.length != 0) {
                final Context context = contexts[0];

                try {
                    Intent intent = new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class);

                    PlotHelpers.handleBroadcastIntent("WorkContent", context, intent);
                } catch (Exception exception) {
                    Logger.logException(context, "WorkContent", "Failed to initialize tasks", exception);
                }
            }
            return null;
        }
    }
}
