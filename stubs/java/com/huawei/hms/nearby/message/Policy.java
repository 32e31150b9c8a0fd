// Stand-in for Huawei Nearby's Policy (not served by any registry here): only the member this
// library uses.
package com.huawei.hms.nearby.message;

public class Policy {
    public static final Policy DEFAULT = new Policy();

    private Policy() {
    }
}
