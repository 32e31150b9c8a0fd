package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.Struct;

/**
 * The location struct of a notification: latitude float at +0, longitude float at +4.
 */
public class Coordinate extends Struct {
}
