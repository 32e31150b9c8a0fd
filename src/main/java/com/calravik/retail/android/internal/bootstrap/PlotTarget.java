/*
 * Command and query contract shared by DeferredPlotTarget and whatever TargetFactory.createTarget
 * builds. DeferredPlotTarget queues every void method here except setInterval until the built
 * target arrives. The methods that return values, and setInterval, go straight to the target once
 * it exists. Results of requestTags, requestContextualPage and requestIdentifier come back through
 * callbacks, which lets those requests be queued like other commands.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.location.Location;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;
import com.calravik.retail.android.internal.util.Option;

import java.util.Collection;
import java.util.Map;

public interface PlotTarget {
    void start();

    void stop();

    void logEvent(String event, Option<Integer> code, Option<Integer> level, String requestIdentifier, String action, String label, Integer value, boolean value_fails, boolean noninteraction, Boolean immediate, Option<Boolean> visited, Option<Boolean> email);

    void setProperty(String name, String value);

    void setFlag(String name, boolean value);

    void recordTrigger(Collection<Map<String, String>> regions, TriggerType triggerType, Map<String, String> tags);

    Collection<BaseTrigger> getTriggers();

    void flush();

    void refresh();

    /**
     * The only void method that DeferredPlotTarget neither queues nor forwards before its target
     * is set; it throws instead.
     */
    void setInterval(long interval);

    void requestTags(Plot.PlotCallback<Map<String, String>> callback);

    void updateLocation(Location location);

    void requestContextualPage(RequestContextualPageCallback callback);

    void requestIdentifier(Plot.PlotCallback<String> callback);

    void reset();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();

    void removeProperty(String name, String value);

    Option<Long> getTimestamp();

    boolean isReady();
}
