package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A trigger property (key, value) of a notification; see PushMessage for the layout.
 */
public class NotificationAction extends ParsedMessage {
}
