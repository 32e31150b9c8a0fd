/*
 * Transformer that, given a FusedLocationProviderClient, requests location updates with the
 * callback's request and returns the resulting task.
 */
package com.calravik.retail.android.internal.background;

import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.calravik.retail.android.internal.support.Transformer;

public class LocationUpdatesRequester implements Transformer {
  public final GoogleLocationDao.LocationUpdateCallback callback;

  public LocationUpdatesRequester(GoogleLocationDao.LocationUpdateCallback callback) {
    this.callback = callback;
  }

  @Override
  public Object apply(Object o) {
    FusedLocationProviderClient client = (FusedLocationProviderClient) o;
    // Updates are delivered on the main looper, so the callback runs on the main thread.
    return client.requestLocationUpdates(
        callback.request,
        callback,
        Looper.getMainLooper());
  }
}
