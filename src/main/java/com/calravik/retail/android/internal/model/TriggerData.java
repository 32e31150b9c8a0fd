/*
 * Serializable bundle of trigger entries, trigger type, properties and an exit flag.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.TriggerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TriggerData implements Serializable {
    public final ArrayList<HashMap<String,String>> entries;
    public final TriggerType triggerType;
    public final Map<String, String> properties;
    public final boolean triggerOnExit;

    public TriggerData(Collection<Map<String, String>> entries, TriggerType triggerType,  Map<String, String> properties, boolean triggerOnExit) {
        // Each entry is copied into a new HashMap in iteration order, so later changes to the
        // caller's maps do not show here. properties is kept as passed, and a null entries
        // collection fails on iteration.
        ArrayList<HashMap<String,String>> tmpEntries = new ArrayList<HashMap<String, String>>();
        for (Map<String, String> entry : entries) {
            tmpEntries.add(new HashMap<String, String>(entry));
        }
        this.entries = tmpEntries;
        this.triggerType = triggerType;
        this.properties = properties;
        this.triggerOnExit = triggerOnExit;

    }
}
