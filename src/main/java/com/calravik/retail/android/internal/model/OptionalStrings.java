package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

/**
 * Four optional strings held as an immutable group. The fields are final, but each Option is
 * stored as given.
 */
public class OptionalStrings {

    public OptionalStrings(final Option<String> primary, final Option<String> secondary, final Option<String> tertiary, final Option<String> quaternary){
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    public final Option<String> primary;
    public final Option<String> secondary;
    public final Option<String> tertiary;
    public final Option<String> quaternary;

}
