package com.calravik.retail.android.internal.support;

public interface Lockable {
}
