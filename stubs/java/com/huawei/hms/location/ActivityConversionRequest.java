// Stand-in for Huawei Mobile Services' ActivityConversionRequest (not served by any registry
// here): only the constructor this library calls; holds the conversions it is given.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionRequest {
    private final List<ActivityConversionInfo> conversions;

    public ActivityConversionRequest(List<ActivityConversionInfo> conversions) {
        this.conversions = new ArrayList<>(conversions);
    }
}
