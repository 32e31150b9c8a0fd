package com.calravik.retail.android.internal.bootstrap;

/**
 * Whether the app is in use right now.
 */
public interface BootstrapState {

    /**
     * True while one of the app's activities is started.
     */
    boolean isActive();
}
