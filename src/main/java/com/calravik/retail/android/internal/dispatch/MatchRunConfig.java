/*
 * Bundles the services that a match run shares, plus two fields that callers may overwrite after
 * construction.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.location.PermissionObserver;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.util.Option;

/**
 * Shared dependencies plus mutable lastPublicKey and googlePlayServicesVersion for a match run.
 */
public class MatchRunConfig implements EmptyListener {
    public final EventManager eventManager;
    public final PermissionObserver permissionObserver;
    public final DeviceInfo deviceInfo;
    /**
     * Declared as Formatter, but users such as LocationServicesStateHandler cast it to
     * SettingsRepository, so the instance passed in must be one.
     */
    public final Formatter settings;
    public final Clock clock;
    /**
     * The constructor never sets this field, so it stays null, not an empty Option, until
     * something assigns it.
     */
    public Option<String> lastPublicKey;
    public Option<Integer> googlePlayServicesVersion;
    public final String plotVersion;

    public MatchRunConfig(EventManager eventManager, PermissionObserver permissionObserver, DeviceInfo deviceInfo, Formatter settings,
                   Clock clock, String plotVersion, Option<Integer> googlePlayServicesVersion) {
        this.eventManager = eventManager;
        this.permissionObserver = permissionObserver;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.clock = clock;
        this.plotVersion = plotVersion;
        this.googlePlayServicesVersion = googlePlayServicesVersion;
    }

    /**
     * Turns a flag into the "yes" or "no" text used for stored or reported values.
     */
    public final String yesNo(boolean bool) {
        return bool ? "yes" : "no";
    }
}
