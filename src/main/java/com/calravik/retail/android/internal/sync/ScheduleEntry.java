package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A timespan (start, end) of a campaign; see PushMessage for the layout.
 */
public class ScheduleEntry extends ParsedMessage {
}
