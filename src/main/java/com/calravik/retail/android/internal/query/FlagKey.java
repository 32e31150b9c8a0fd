package com.calravik.retail.android.internal.query;

import com.calravik.retail.android.internal.util.Option;

/**
 * Value key made of an enabled flag and two optional strings. It is meant for use as a hash or map
 * key.
 */
public class FlagKey {
    public final boolean enabled;
    public final Option<String> primaryValue;
    public final Option<String> secondaryValue;

    public FlagKey(boolean enabled, Option<String> primaryValue, Option<String> secondaryValue) {
        this.enabled = enabled;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
    }

    /**
     * Two keys are equal when enabled and both values match. Null values compare equal to null
     * only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The exact class comparison means a subclass instance never equals a FlagKey, which keeps
        // equals symmetric.
        if (o == null || o.getClass() != FlagKey.class)
            return false;
        FlagKey that = (FlagKey) o;
        if (enabled != that.enabled)
            return false;
        if (secondaryValue != null ? !secondaryValue.equals(that.secondaryValue) :
                that.secondaryValue != null)
            return false;
        if (primaryValue != null ? !primaryValue.equals(that.primaryValue) : that.primaryValue != null)
            return false;
        return true;
    }

    /**
     * This uses the same fields as equals, so equal keys hash alike. For example, enabled with
     * both values null gives 1*31*31 = 961.
     */
    @Override
    public int hashCode() {
        int result;
        result = (enabled ? 1 : 0);
        result = 31 * result + (primaryValue != null ? primaryValue.hashCode() : 0);
        result = 31 * result + (secondaryValue != null ? secondaryValue.hashCode() : 0);
        return result;
    }
}
