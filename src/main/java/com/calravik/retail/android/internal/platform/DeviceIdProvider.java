package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.util.Option;

import java.util.Objects;
import java.util.UUID;

public final class DeviceIdProvider {
  public final Marker guard;
  public final Formatter storage;
  
  public DeviceIdProvider(Marker guard, Formatter storage) {
    this.guard = guard;
    this.storage = storage;
  }

  /**
   * Returns the stored device id, creating and persisting a random UUID on first use. Later calls
   * return that same value.
   */
  public String getOrCreateDeviceId() {
    Option<String> deviceIdOption = ((SettingsRepository) storage).getString("PLOT_DEVICE_ID");

    if (deviceIdOption.isEmpty()) {
      // The guard is only checked at the point where a new id is generated.
      Objects.requireNonNull(guard);
      String deviceId = UUID.randomUUID().toString();
      ((SettingsRepository) storage).putSetting("PLOT_DEVICE_ID", deviceId);

      return deviceId;
    } else {
      return deviceIdOption.get();
    }
  }
}
