package com.calravik.retail.android.internal.exceptions;

/**
 * Thrown when a request or reply body cannot be converted to or from JSON.
 */
public class MarshallerException extends RuntimeException {
    /**
     * Keeps the conversion failure as the cause; being unchecked, callers need not declare it.
     */
    public MarshallerException(final Throwable cause) {
        super(cause);
    }
}
