/*
 * Returns one Lockable per process, a WakeLockFactory built from the application context on the
 * first call; the check and creation run under a static lock, so concurrent first calls create
 * only one.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.Context;

import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.WakeLockFactory;

/**
 * Lazily creates the process-wide `WakeLockFactory`.
 */
public class SharedInstance
{
    public static final Object lock = new Object();

    public static Lockable instance = null;

    public static Lockable getInstance(Context context)
    {
        synchronized (lock) {
            if (instance == null) {
                instance = new WakeLockFactory(context.getApplicationContext(), false);
            }
        }
        return instance;
    }
}
