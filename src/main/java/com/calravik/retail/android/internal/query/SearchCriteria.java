package com.calravik.retail.android.internal.query;

import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.NotificationStatus;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.Date;
import java.util.List;

/**
 * Search predicate that selects notifications either by name or by a list of statuses, optionally combined with a
 * location and date bounds.
 */
public final class SearchCriteria {
    /**
     * Exactly one of name and triggers is defined: the name constructor sets triggers to None, and
     * the status constructor sets name to None.
     */
    public final Option<String> name;
    public final Option<List<NotificationStatus>> triggers;
    public final Option<LocationWithAccuracy> trigger;

    public final Option<Date> fromDate;
    public final Option<Date> toDate;
    public final Option<Date> validFrom;
    public final Option<Date> validUntil;
    public final Option<Date> expiresAt;

    /**
     * Selects by a single name. The name is wrapped in Some as given, so a null name still counts
     * as a defined name criterion.
     */
    public SearchCriteria(String name, Option<LocationWithAccuracy> trigger, Option<Date> fromDate, Option<Date> toDate,
                          Option<Date> validFrom, Option<Date> validUntil, Option<Date> expiresAt) {
        this.name = new Some<>(name);
        this.triggers = None.getInstance();
        this.trigger = trigger;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.expiresAt = expiresAt;
    }

    /**
     * Selects by statuses. Passing None for triggers leaves neither name nor statuses defined, so
     * only the location and date bounds remain.
     */
    public SearchCriteria(Option<List<NotificationStatus>> triggers, Option<LocationWithAccuracy> trigger,
                          Option<Date> fromDate, Option<Date> toDate, Option<Date> validFrom, Option<Date> validUntil,
                          Option<Date> expiresAt) {
        this.name = None.getInstance();
        this.triggers = triggers;
        this.trigger = trigger;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.expiresAt = expiresAt;
    }
}
