package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A segmentation property of a campaign (key, value, property type, operator, interval,
 * occurrences); see PushMessage for the layout.
 */
public class ActionItemTable extends ParsedMessage {
}
