/*
 * A period with an optional start and an optional end, each wrapped in Option. The constructor
 * rejects null Options, so an open bound is an empty Option rather than null; equals and hashCode
 * compare both Options.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;

/**
 * Represents a timespan, with start date and end date (both optional).
 */
public final class Timespan {
    public final Option<Date> startDate;
    public final Option<Date> endDate;


    public Timespan(Option<Date> startDate, Option<Date> endDate) {
        // Without this check, equals, hashCode and toString would fail later, when they
        // dereference the Options.
        if (endDate == null || startDate == null) throw new NullPointerException();

        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Timespan timespan = (Timespan) o;

        //noinspection SimplifiableIfStatement
        if (!endDate.equals(timespan.endDate)) return false;
        return startDate.equals(timespan.startDate);
    }

    @Override
    public int hashCode() {
        int result = startDate.hashCode();
        result = 31 * result + endDate.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Timespan{" +
                "startDate=" + PlotHelpers.optionToString(startDate) +
                ", endDate=" + PlotHelpers.optionToString(endDate) +
                '}';
    }
}
