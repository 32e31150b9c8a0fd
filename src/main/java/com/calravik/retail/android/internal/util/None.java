/*
 * Represents the absent Option as one shared instance reused for every type argument; get always
 * throws.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * An absent value.
 */
public final class None<T> extends Option<T> {
    private static final None<Object> INSTANCE = new None<>();

    private None() {
    }

    @SuppressWarnings("unchecked")
    public static <T> None<T> getInstance() {
        // One object can serve every T because None stores no value of T.
        return (None<T>) INSTANCE;
    }

    @Override
    public T get() {
        throw new NoSuchElementException("None.get");
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public String toString() {
        return "None";
    }
}
