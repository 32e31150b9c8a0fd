/*
 * Declares no members; StickyNotificationFactory implements it.
 */
package com.calravik.retail.android.internal.platform;

public interface StickyNotifier {

}
