package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A custom region field (key, value) of a notification; see PushMessage for the layout.
 */
public class NotificationTag extends ParsedMessage {
}
