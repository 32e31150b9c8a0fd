// Stand-in for Huawei Mobile Services' ActivityConversionResponse (not served by any registry
// here): only the members this library calls. Reads parallel activity/conversion type arrays
// from intent extras.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionResponse {
    private static final String EXTRA_ACTIVITY_TYPES = "com.huawei.hms.location.EXTRA_ACTIVITY_TYPES";
    private static final String EXTRA_CONVERSION_TYPES = "com.huawei.hms.location.EXTRA_CONVERSION_TYPES";

    private final List<ActivityConversionData> datas;

    private ActivityConversionResponse(List<ActivityConversionData> datas) {
        this.datas = datas;
    }

    public static boolean containDataFromIntent(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES) && intent.hasExtra(EXTRA_CONVERSION_TYPES);
    }

    public static ActivityConversionResponse getDataFromIntent(Intent intent) {
        if (!containDataFromIntent(intent)) {
            return null;
        }
        int[] activities = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] conversions = intent.getIntArrayExtra(EXTRA_CONVERSION_TYPES);
        List<ActivityConversionData> datas = new ArrayList<>();
        if (activities != null && conversions != null) {
            for (int i = 0; i < Math.min(activities.length, conversions.length); i++) {
                datas.add(new ActivityConversionData(activities[i], conversions[i]));
            }
        }
        return new ActivityConversionResponse(datas);
    }

    public List<ActivityConversionData> getActivityConversionDatas() {
        return datas;
    }
}
