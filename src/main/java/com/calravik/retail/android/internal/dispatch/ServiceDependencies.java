/*
 * Immutable holder: all three fields are final and set once in the constructor, so one instance
 * can be handed to several services and read unchanged.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.api.Emitter;
import com.calravik.retail.android.internal.location.TriggerController;
import com.calravik.retail.android.internal.platform.Clock;

/**
 * Groups the clock, trigger controller and region store that services share.
 */
public class ServiceDependencies {
    public final Clock clock;
    public final TriggerController triggerController;
    public final Emitter regionStore;

    public ServiceDependencies(Clock clock, TriggerController triggerController, Emitter regionStore) {
        this.clock = clock;
        this.triggerController = triggerController;
        this.regionStore = regionStore;
    }
}
