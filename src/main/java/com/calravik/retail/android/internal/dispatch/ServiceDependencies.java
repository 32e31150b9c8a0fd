package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.platform.Clock;

/**
 * Groups the clock, trigger controller and emitter that services share.
 */
public class ServiceDependencies {
    /**
     * The field names do not match the types: storage is the Clock, tracker is the
     * TriggerController, and preferences is the Emitter.
     */
    public final Clock storage;
    public final TriggerController tracker;
    public final Emitter preferences;

    public ServiceDependencies(Clock storage, TriggerController tracker, Emitter preferences) {
        this.storage = storage;
        this.tracker = tracker;
        this.preferences = preferences;
    }
}
