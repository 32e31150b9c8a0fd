package com.calravik.retail.android.internal.query;

import com.calravik.retail.android.internal.util.Option;

/**
 * The result a request reports: a success flag with an optional error message and error code. It
 * is a value type, usable as a hash or map key.
 */
public class FlagKey {
    public final boolean success;
    public final Option<String> errorMessage;
    public final Option<String> errorCode;

    public FlagKey(boolean success, Option<String> errorMessage, Option<String> errorCode) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    /**
     * Two results are equal when success and both values match. Null values compare equal to null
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
        if (success != that.success)
            return false;
        if (errorCode != null ? !errorCode.equals(that.errorCode) :
                that.errorCode != null)
            return false;
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
            return false;
        return true;
    }

    /**
     * This uses the same fields as equals, so equal results hash alike. For example, success with
     * both values null gives 1*31*31 = 961.
     */
    @Override
    public int hashCode() {
        int result;
        result = (success ? 1 : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (errorCode != null ? errorCode.hashCode() : 0);
        return result;
    }
}
