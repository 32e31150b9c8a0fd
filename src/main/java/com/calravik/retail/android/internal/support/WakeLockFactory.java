/*
 * Hands out reference-counted partial wake locks that release when their count reaches zero, or
 * when a timeout on the main looper fires. newLock takes a fresh id, creates the wake lock and
 * wraps it in a WakeLockHolder. The holder acquires the wake lock, posts an 80-second timeout, and
 * stays in the shared locks map until that timeout runs. A holder starts with a count of one:
 * begin adds one, end removes one and releases at zero, and either call after zero throws. In
 * debug mode, init, begin and end record stack traces so an overdue lock can be logged with the
 * places it was used.
 */
package com.calravik.retail.android.internal.support;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.util.None;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WakeLockFactory implements Lockable {
    /**
     * Ids are taken under the factory's monitor, so concurrent newLock calls get distinct ids,
     * counting up from 0.
     */
    public int nextId = 0;
    public final PowerManager powerManager;
    public final Context context;
    public final boolean debug;

    /**
     * Synchronized because the main-thread timeout removes holders while other threads add them.
     */
    public Map<Integer, WakeLockHolder> locks =
            Collections.synchronizedMap(new HashMap<Integer, WakeLockHolder>());
    public final Handler handler;

    public WakeLockFactory(final Context context, boolean debug) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.context = context;
        this.debug = debug;
        // Timeouts run on the main thread, whatever thread created the lock.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns null for an id never issued, or one whose holder the timeout has already removed.
     */
    public OperationTracker getLock(int lockId) {
        return locks.get(lockId);
    }

    public OperationTracker newLock(String name) {
        int lockId;
        synchronized (this) {
            lockId = nextId;
            nextId++;
        }
        // The platform tag carries only the id, for example Plot-3; name is kept on the holder for
        // logging.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Plot-" + lockId);

        // The holder constructor has already acquired the wake lock and scheduled its timeout
        // before the holder enters the map.
        final WakeLockHolder holder = new WakeLockHolder(wakeLock, name, lockId);
        locks.put(lockId, holder);
        return holder;
    }

    /**
     * One recorded event: tag is init, increment or decrement, message is the lock name or the
     * caller's tag, and stackTrace is the stack at that moment.
     */
    public static final class LockTrace {
        public final String tag;
        public final String message;
        public final StackTraceElement[] stackTrace;

        public LockTrace(String tag, String message, StackTraceElement[] stackTrace) {
            this.tag = tag;
            this.message = message;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Wraps one wake lock as an OperationTracker. count is the number of users still holding it,
     * starting at one for the creator.
     */
    public final class WakeLockHolder implements OperationTracker {

        public final PowerManager.WakeLock wakeLock;
        public final Object lockObject = new Object();
        public final String name;
        public final int id;
        public int count = 1;
        public List<LockTrace> traces = null;
        public boolean released = false;

        /**
         * This variant takes a caller-chosen duration. Its timeout only releases the wake lock,
         * with no overdue logging and no removal from locks.
         */
        public WakeLockHolder(
                PowerManager.WakeLock wakeLock,
                String name,
                long duration,
                int id) {
            this.wakeLock = wakeLock;
            this.name = name;
            this.id = id;
            initWakelock(
                    wakeLock,
                    duration,
                    new Runnable() {
                        @Override
                        public void run() {
                            releaseIfHeld();
                        }
                    }
            );
        }

        public WakeLockHolder(
                PowerManager.WakeLock wakeLock,
                String name,
                int id) {
            this.wakeLock = wakeLock;
            this.name = name;
            this.id = id;
            // The timeout always fires, even after end has brought the count to zero; in that case
            // it only removes the holder from locks.
            initWakelock(
                    wakeLock,
                    1000 * 80, // default is 80 seconds per wakelock.
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A positive count means some user did not call end before
                                // the timeout.
                                if (count > 0) {
                                    Logger.logError(
                                            context,
                                            "BroadcastLockFactory",
                                            "Lock not released on time: %s", name);
                                    // Copied under the lock, since other threads add traces.
                                    List<LockTrace> lockTraces;
                                    synchronized (lockObject) {
                                        lockTraces = traces != null ? new ArrayList<>(traces) : null;
                                    }
                                    if (lockTraces != null) {

                                        StringBuilder builder = new StringBuilder();
                                        for (LockTrace trace : lockTraces) {
                                            StringBuilder traceBuilder = new StringBuilder();
                                            for (StackTraceElement stackElement : trace.stackTrace) {
                                                traceBuilder.append(stackElement.toString()).append("\n");
                                            }
                                            String stackTraceString = traceBuilder.toString();
                                            // Each trace is written as Trace - tag - message,
                                            // followed by one stack frame per line.
                                            builder.append(String.format("Trace - %s - %s:%n%s%n", trace.tag, trace.message, stackTraceString));
                                        }

                                        // Goes through the debug log, so the traces appear only
                                        // while Logger debug output is enabled.
                                        Logger.log(
                                                context,
                                                None.<PlotContext>getInstance(),
                                                "BroadcastLockFactory",
                                                "Lock %s:\n%s",
                                                name, builder);
                                    }
                                    // While a debugger is attached, an overdue wake lock stays
                                    // held; the holder is still removed from locks below.
                                    if (!Debug.isDebuggerConnected()) {
                                        releaseIfHeld();
                                    }
                                }
                                locks.remove(id);
                            } catch (Exception e) {
                                Logger.logException(
                                        context,
                                        "BroadcastLockFactory",
                                        "Failed to release lock after timeout",
                                        e);
                                // Marks the holder released so later releaseIfHeld calls return at
                                // once.
                                released = true;
                            }
                        }
                    }
            );
        }

        /**
         * acquire has no platform timeout, so the posted runnable is the only time limit; the
         * trace is recorded before acquiring.
         */
        public final void initWakelock(PowerManager.WakeLock wakeLock, long duration, final Runnable r) {
            recordTrace("init", name);
            wakeLock.acquire();
            handler.postDelayed(r, duration);
        }

        @Override
        public void begin(final String tag) {
            // Traced before the check, so a rejected begin still shows in the traces.
            recordTrace("increment", tag);
            synchronized (lockObject) {
                // Zero means end already released the wake lock, so a late begin throws instead of
                // re-acquiring it.
                if (count == 0) {
                    throw new IllegalStateException("Lock already closed: " + name);
                } else {
                    count = count + 1;
                }
            }
        }

        /**
         * Does nothing unless the factory was built with debug true; otherwise traces stays null.
         */
        public final void recordTrace(final String tag, final String message) {
            // Stack traces are kept only in debug mode, under the lock, as callers run on several
            // threads.
            if (debug) {
                synchronized (lockObject) {
                    if (traces == null) {
                        traces = new ArrayList<>();
                    }
                    final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                    LockTrace traceElement = new LockTrace(tag, message, stackTrace);
                    traces.add(traceElement);
                }
            }
        }

        /**
         * Drops the traces, then releases only if the platform reports the lock held, so repeated
         * calls release at most once. released is set only when a release throws.
         */
        public final void releaseIfHeld() {
            if (released) {
                return;
            }
            try {
                synchronized (lockObject) {
                    traces = null;
                }
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (RuntimeException e) {
                Logger.logException(
                        context,
                        "BroadcastLockFactory",
                        "Failed to release lock",
                        e);
                released = true;
            }
        }

        @Override
        public void end(final String tag) {
            recordTrace("decrement", tag);
            boolean release;
            synchronized (lockObject) {
                if (count == 0) {
                    throw new IllegalStateException("Lock already closed: " + name);
                }
                // The decrement and the zero test share one synchronized block, so concurrent ends
                // cannot both see zero; a count of 2 ended twice releases exactly once.
                count--;
                release = count == 0;
            }
            // The release runs outside the block; releaseIfHeld takes lockObject again only to
            // drop the traces.
            if (release) {
                releaseIfHeld();
            }
        }

        @Override
        public int getId() {
            return id;
        }
    }

}
