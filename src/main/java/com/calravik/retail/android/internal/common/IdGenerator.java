package com.calravik.retail.android.internal.common;

import com.calravik.retail.android.internal.diagnostics.Checker;
import com.calravik.retail.android.internal.support.Store;

/**
 * The id source PlotSdk hands to the sync service (as its Checker) and to the external region
 * handler (as its Store). Neither calls into it, so it declares no members.
 */
public interface IdGenerator extends Store, Checker {

    /**
     * The instance PlotSdk creates when none was set.
     */
    final class Default implements IdGenerator {
    }
}
