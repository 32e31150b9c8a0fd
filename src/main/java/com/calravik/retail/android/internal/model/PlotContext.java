package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.UUID;

/**
 * Holds event-related metadata such as a unique identifier.
 */
public final class PlotContext {
    public LogBuffer logBuffer;

    public final Class<?> triggerClass;
    public final TriggerSource triggerType;
    public UUID uuid;
    public Date creationDate;
    public int usageCount;


    /**
     * @param triggerType  the type of the associated trigger
     * @param triggerClass the Class of the trigger
     * @param creationDate Date when the trigger was created
     */
    public PlotContext(TriggerSource triggerType, String label, Class<?> triggerClass, Date creationDate) {
        this.triggerType = triggerType;
        this.triggerClass = triggerClass;
        // Every context gets a fresh random id, even when type, class and date match another
        // context.
        this.uuid = UUID.randomUUID();
        // logBuffer starts empty per event, so log entries never leak between contexts.
        this.logBuffer = new LogBuffer();
        this.creationDate = creationDate;
        // usageCount always starts at 1 here; any other value is set after construction.
        this.usageCount = 1;
    }

    @Override
    public String toString() {
        return "PlotContext{" +
                "logContext=" + logBuffer +
                ", triggerClass=" + triggerClass +
                ", triggerType=" + triggerType +
                ", uuid=" + uuid +
                ", creationDate=" + creationDate +
                ", lock=" + usageCount +
                '}';
    }
}
