/*
 * Abstract builder that turns a PlotConfiguration into a PlotTarget implementation.
 */
package com.calravik.retail.android.internal.bootstrap;

import com.calravik.retail.android.PlotConfiguration;

public abstract class TargetFactory {
    public abstract PlotTarget createTarget(PlotConfiguration configuration);
}
