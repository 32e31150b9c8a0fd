// Stand-in for Huawei Push Kit's HmsMessaging (not served by any registry here): only the members
// this library calls. Keeps the auto-init flag and subscribed topics in memory.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class HmsMessaging {
    private static final Pattern TOPIC = Pattern.compile("[\\w\\-.~%]{1,900}");
    private static HmsMessaging instance;

    private final Set<String> topics = new HashSet<>();
    private boolean autoInitEnabled;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        this.autoInitEnabled = enabled;
    }

    public Task<Void> subscribe(String topic) {
        return update(topic, true);
    }

    public Task<Void> unsubscribe(String topic) {
        return update(topic, false);
    }

    /**
     * In this stub the task completes at once, and a topic is only added to or removed from an
     * in-memory set; the real Push Kit sends the subscription to Huawei's push service.
     */
    private Task<Void> update(String topic, boolean subscribe) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            source.setException(new IllegalArgumentException("Invalid topic: " + topic));
            return source.getTask();
        }
        synchronized (this) {
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
        }
        source.setResult(null);
        return source.getTask();
    }
}
