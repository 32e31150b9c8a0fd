package com.calravik.retail.android.internal.support;

import com.calravik.retail.android.internal.database.NotificationSegmentationHistoryTable;
import com.calravik.retail.android.internal.platform.Clock;

/**
 * Holds the clock and the segmentation history table that segmentation checks read.
 */
public final class SegmentationEvaluator {
    /**
     * Both are set once in the constructor and never reassigned. A null argument is stored as
     * given.
     */
    public final Clock clock;
    public final NotificationSegmentationHistoryTable historyTable;

    public SegmentationEvaluator(Clock clock, NotificationSegmentationHistoryTable historyTable) {
        this.clock = clock;
        this.historyTable = historyTable;
    }
}
