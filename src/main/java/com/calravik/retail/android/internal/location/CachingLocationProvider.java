/*
 * Shares one location request among callers for ten seconds. The first call in a window starts a
 * delegate request into a fresh pending result, and later calls either get the stored answer at
 * once or are queued until it arrives. The pending result passes its single answer to every queued
 * callback and keeps it for callers that come later. A stored setting can turn requests off, in
 * which case each caller gets an empty result at once.
 */
package com.calravik.retail.android.internal.location;

import static com.calravik.retail.android.internal.support.Logger.log;

import android.content.Context;

import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the requested location for a short period, sharing one request between callers.
 */
public class CachingLocationProvider implements LocationRequester {
    public static class PendingLocation implements LocationResultCallback {

        public Option<LocationWithAccuracy> location;
        public boolean ready = false;
        public List<LocationResultCallback> waiting = new ArrayList<>();

        /**
         * ready is set before the queue is notified, so callers from then on read location
         * directly instead of joining the queue; each queued callback is called once, in order.
         */
        @Override
        public void onLocation(Option<LocationWithAccuracy> location) {
            this.location = location;
            this.ready = true;

            // notify all waiting
            for (LocationResultCallback cb : waiting) {
                cb.onLocation(location);
            }
            waiting.clear();
        }
    }

    /**
     * Window in milliseconds, compared against the clock's time in milliseconds.
     */
    private final static long CACHE_PERIOD = 10000;

    public final Clock clock;
    public final LocationRequester delegate;
    public final Formatter settings;
    public final Context context;
    public PendingLocation cache;
    public long lastRequestTime = 0;

    public CachingLocationProvider(Clock clock, LocationRequester delegate, Formatter settings, Context context) {
        this.clock = clock;
        this.delegate = delegate;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void requestLocation(LocationResultCallback cb, Option<PlotContext> trigger) {

        if (!((SettingsRepository) settings).getBoolean("PLOT_SERVICE_ENABLED").getOrElse(true)) {
            // if plot is disabled, no location is requested and the callback receives no location
            log(context, trigger, "CachingLocationDao", "There was request for location but Plot is disabled.");
            cb.onLocation(None.getInstance());
            return;
        }

        long now = clock.getUtcCalendar().getTimeInMillis();

        // if not yet cached or the cached request is old -> request
        if (lastRequestTime == 0 || Math.abs(now - lastRequestTime) > CACHE_PERIOD) {
            // The new PendingLocation replaces the old one, but callers still queued on the old
            // object are answered by the delegate's reply to that old request.
            cache = new PendingLocation();
            delegate.requestLocation(cache, trigger);
            lastRequestTime = now;
        }

        if (cache.ready) {
            cb.onLocation(cache.location);
        } else {
            cache.waiting.add(cb);
        }
    }

}
