// Stand-in for Google Play services' Nearby Strategy (not served by any registry here): only the
// member this library uses.
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
