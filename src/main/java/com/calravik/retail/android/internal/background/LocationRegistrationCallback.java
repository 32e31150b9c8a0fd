/*
 * Logs a failed location-update registration using the context of the owning GoogleLocationDao.
 */
package com.calravik.retail.android.internal.background;

import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.support.Logger;

public class LocationRegistrationCallback implements Consumer<Task<Void>> {
  public final GoogleLocationDao.LocationUpdateCallback callback;

  public LocationRegistrationCallback(GoogleLocationDao.LocationUpdateCallback callback) {
    this.callback = callback;
  }

  @Override
  public void accept(Task<Void> result) {
    // Success is silent, and so is a task that failed without an exception, as a canceled task
    // does.
    if (!result.isSuccessful() && result.getException() != null) {
      String error = PlotHelpers.nullSafeToString(result.getException());
      Logger.log(callback.dao.context, "GoogleLocationDao",
              "Failed to register for locations: %s", error);
    }
  }
}
