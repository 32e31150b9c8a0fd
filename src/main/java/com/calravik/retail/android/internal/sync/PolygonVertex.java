package com.calravik.retail.android.internal.sync;

import com.calravik.retail.android.internal.buffer.Struct;

/**
 * A polygon corner struct: latitude float at +0, longitude float at +4, match range float at +8.
 */
public class PolygonVertex extends Struct {
}
