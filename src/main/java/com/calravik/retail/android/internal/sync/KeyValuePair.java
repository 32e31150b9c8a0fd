package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A key/value pair: a removed (campaign server id, geofence id) pair or a server-side
 * property; see PushMessage for the layout.
 */
public class KeyValuePair extends ParsedMessage {
}
