package com.calravik.retail.android.internal.bootstrap;

import android.location.Location;

/**
 * A copy of a location that always reports the current system time as its time.
 */
public class CurrentTimeLocation extends Location {

    public CurrentTimeLocation(Location location) {
        super(location);
    }

    /**
     * The stored fix time is ignored; each call returns the moment of the call.
     */
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
