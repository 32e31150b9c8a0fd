/*
 * Runs database work items one after another on a single background HandlerThread, created on the
 * first enqueue. Work goes into a shared queue guarded by lock. A message to the thread's handler
 * drains the whole queue inside one transaction, then commits and closes the database.
 * enqueueDelayed posts a timer that enqueues the item later and records it in scheduled, so a
 * pending item can still be cancelled. The handler exists only once the thread's looper is
 * prepared, so delayed and posted work needs an earlier enqueue.
 */
package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.AppConfig;
import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.util.None;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Wrapper around a HandlerThread and Handler implementing the handling of jobs on the database.
 */
public class DatabaseThreadRunner implements AppConfig {
    public final Context context;
    /**
     * Pending work in FIFO order; read and changed only while holding lock.
     */
    public final LinkedList<DatabaseWork> queue = new LinkedList<>();
    public final Object lock = new Object();
    /**
     * Maps a delayed item to its timer runnable so the timer can be removed before it fires;
     * entries are added on the handler thread and removed when the item runs or is cancelled.
     */
    public final HashMap<DatabaseWork, Runnable> scheduled = new HashMap<>();
    public final DatabaseHelper databaseHelper;
    public HandlerThread thread;
    /**
     * Null until onLooperPrepared runs on the worker thread.
     */
    public Handler handler;

    public DatabaseThreadRunner(DatabaseHelper databaseHelper, Context context) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    public void enqueue(DatabaseWork work) {
        Objects.requireNonNull(work);
        synchronized (lock) {
            // The thread is created under lock, so concurrent first calls start only one thread.
            if (thread == null) {
                thread = new WorkerThread();
                thread.start();
            }
            queue.add(work);
        }
        // If the handler does not exist yet, onLooperPrepared sends the message itself, so the
        // queued item still runs.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public void enqueueDelayed(final DatabaseWork work, int delayMilliseconds) {
        Objects.requireNonNull(work);

        // Without a handler the work is not scheduled at all, only logged.
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        enqueue(work);
                    } catch (Exception e) {
                        Logger.logException(context, "BasicDatabaseThreadRunner", "Failed to perform delayed operation", e);
                    }
                }
            };

            // The map entry is posted before the timer, and both go to the same handler, so the
            // entry exists before the delayed runnable can fire.
            runOnHandler(new Runnable() {
                @Override
                public void run() {
                    scheduled.put(work, runnable);
                }
            });

            // When the timer fires, the item is only enqueued; it runs in the next drain.
            handler.postDelayed(runnable, delayMilliseconds);
        } else {
            Logger.log(context, None.getInstance(), "BasicDatabaseThreadRunner", "Failed to schedule work: %s", work);
        }
    }

    /**
     * Runs the runnable on the worker thread and logs any exception it throws, so the exception
     * does not reach the looper.
     */
    public final void runOnHandler(final Runnable runnable) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    }
                    catch(Exception e) {
                        Logger.logException(context, "BasicDatabaseThreadRunner", "Failed to perform operation", e);
                    }
                }
            });
        } else {
            Logger.log(context, None.getInstance(), "BasicDatabaseThreadRunner", "Failed to run work");
        }
    }

    public class WorkerThread extends HandlerThread {
        public WorkerThread() {
            super("plot");
        }

        @Override
        public void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized (lock) {
                        // One drain can leave several messages pending; the later ones find the
                        // queue empty and return before touching the database.
                        if (queue.isEmpty()) {
                            return;
                        }
                    }
                    try {
                        SQLiteDatabase db = databaseHelper.getDatabase();
                        // A transaction is started only when none is open, so all items of one
                        // drain share it.
                        if (!databaseHelper.database.inTransaction()) {
                            databaseHelper.database.beginTransaction();
                        }
                        try {
                            DatabaseWork work = null;
                            while (true) {
                                // work is removed from the work queue and from the scheduled work list
                                synchronized (lock) {
                                    // The lock is held only while one item is taken, so other
                                    // threads can enqueue while work runs, and those items are
                                    // drained in this same loop.
                                    if (queue.isEmpty())
                                        break;
                                    work = queue.removeFirst();
                                }
                                if(work instanceof NamedDatabaseWork) {
                                    ((NamedDatabaseWork) work).key();
                                }
                                else {
                                    work.getClass().getName();
                                }
                                // Removing the entry means a later cancel of an item that already
                                // ran finds nothing to remove.
                                scheduled.remove(work);
                                // If execute throws, the loop stops and the finally block still
                                // commits the earlier work; the remaining items wait in the queue
                                // for the next message.
                                work.execute();
                            }
                        } finally {
                            synchronized (lock) {
                                if (db != null && db.isOpen()) {
                                    try {
                                        // The transaction is committed and the connection closed
                                        // after every drain, so each drain begins again with
                                        // getDatabase.
                                        databaseHelper.commitTransaction();
                                        SQLiteDatabase openDatabase = databaseHelper.database;
                                        if (openDatabase != null && openDatabase.isOpen()) {
                                            databaseHelper.database.close();
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(context, "BasicDatabaseThreadRunner", "Failed to close DB connection", e);
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(context, "BasicDatabaseThreadRunner", "Unhandled exception in onPostExecute", t);
                    }
                }
            };
            // Drains whatever was enqueued before the handler existed.
            handler.sendEmptyMessage(0);
        }
    }
}
