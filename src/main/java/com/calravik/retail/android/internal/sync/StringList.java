package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A cooldown group (id, seconds); see PushMessage for the layout.
 */
public class StringList extends ParsedMessage {
}
