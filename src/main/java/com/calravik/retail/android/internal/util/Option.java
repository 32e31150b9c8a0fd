package com.calravik.retail.android.internal.util;

/**
 * An optional value: either {@link Some} value or {@link None}.
 */
public abstract class Option<T> {

    public abstract T get();

    public abstract boolean isEmpty();

    public boolean isDefined() {
        return !isEmpty();
    }

    /**
     * For a Some holding null this returns null, not other.
     */
    public T getOrElse(T other) {
        return isEmpty() ? other : get();
    }

    /**
     * Returns this itself when defined, not a copy.
     */
    public Option<T> orElse(Option<T> other) {
        return isEmpty() ? other : this;
    }
}
