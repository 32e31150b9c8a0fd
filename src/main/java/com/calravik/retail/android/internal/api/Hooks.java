package com.calravik.retail.android.internal.api;

/**
 * Groups the nested Before and After marker interfaces, which have no members.
 */
public interface Hooks {

    interface Before {

    }

    interface After {

    }
}
