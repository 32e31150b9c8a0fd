package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * The opening hours of a notification, one unsigned int per day from Monday; see PushMessage for the layout.
 */
public class NotificationCounters extends ParsedMessage {
}
