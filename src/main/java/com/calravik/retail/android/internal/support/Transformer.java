/*
 * Declares a one-method function from a value of type T to F.
 */
package com.calravik.retail.android.internal.support;

public interface Transformer<T, F> {
    public F apply(T t);
}
