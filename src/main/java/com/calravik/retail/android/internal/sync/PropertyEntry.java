package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.ParsedMessage;

/**
 * A campaign of a sync message; see PushMessage for the layout.
 */
public class PropertyEntry extends ParsedMessage {

    /**
     * The campaign's id within this message, which notifications refer to.
     */
    public long getId() {
        // Reads 0 when absent, which is also the default campaign_id of a notification.
        return longField(4, 0L);
    }
}
