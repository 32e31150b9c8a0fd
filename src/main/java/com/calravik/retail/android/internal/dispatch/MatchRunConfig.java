package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

/**
 * Shared dependencies plus mutable lastState and limit for a match run.
 */
public class MatchRunConfig implements EmptyListener {
    public final EventManager logger;
    public final PermissionObserver locationSource;
    public final DeviceInfo settingsStore;
    public final Formatter settings;
    public final Clock clock;
    public Option<String> lastState;
    public Option<Integer> limit;
    public final String contextTag;

    public MatchRunConfig(EventManager logger, PermissionObserver locationSource, DeviceInfo settingsStore, Formatter settings,
                   Clock clock, String tag, Option<Integer> limit) {
        this.logger = logger;
        this.locationSource = locationSource;
        this.settingsStore = settingsStore;
        this.settings = settings;
        this.clock = clock;
        this.contextTag = tag;
        this.limit = limit;
    }

    /**
     * Formats a boolean as "yes" or "no".
     */
    public final String yesNo(boolean bool) {
        return bool ? "yes" : "no";
    }
}
