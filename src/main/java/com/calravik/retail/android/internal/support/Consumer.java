package com.calravik.retail.android.internal.support;

/**
 * Single-method callback.
 */
public interface Consumer<T> {
    public void accept(T t);
}
