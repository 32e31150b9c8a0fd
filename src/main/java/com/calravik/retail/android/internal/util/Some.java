/*
 * Wraps a present value, which may be null; equals and hashCode follow the wrapped value, so two
 * Some holding equal values are equal.
 */
package com.calravik.retail.android.internal.util;

/**
 * A present value.
 */
public final class Some<T> extends Option<T> {
    private final T value;

    public Some(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Some)) return false;
        Object other = ((Some<?>) o).value;
        // Null-aware comparison: two Some both holding null are equal, and hashCode gives 0 for
        // them.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return "Some(" + value + ")";
    }
}
