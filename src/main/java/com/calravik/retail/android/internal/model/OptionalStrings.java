package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Option;

/**
 * The four optional strings of an app link held as an immutable group. The fields are final, but
 * each Option is stored as given.
 */
public class OptionalStrings {

    public OptionalStrings(final Option<String> appUrl, final Option<String> packageName, final Option<String> fallbackUrl, final Option<String> referrer){
        this.appUrl = appUrl;
        this.packageName = packageName;
        this.fallbackUrl = fallbackUrl;
        this.referrer = referrer;
    }

    public final Option<String> appUrl;
    public final Option<String> packageName;
    public final Option<String> fallbackUrl;
    public final Option<String> referrer;

}
