// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (not served by any registry here):
// only the members this library calls. Answers from whether HMS Core is installed.
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Installation alone means success here; HMS also reports an outdated or disabled HMS Core.
     */
    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
