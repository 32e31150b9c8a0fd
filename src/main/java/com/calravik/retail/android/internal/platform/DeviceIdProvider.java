/*
 * Returns a device id kept in settings under PLOT_DEVICE_ID, generating and storing a random UUID
 * the first time so later calls return the same value.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.util.Option;

import java.util.Objects;
import java.util.UUID;

public final class DeviceIdProvider {
  public final Marker marker;
  public final Formatter settings;
  
  public DeviceIdProvider(Marker marker, Formatter settings) {
    this.marker = marker;
    this.settings = settings;
  }

  public String getOrCreateDeviceId() {
    // The settings object must be a SettingsRepository, or this cast throws.
    Option<String> deviceIdOption = ((SettingsRepository) settings).getString("PLOT_DEVICE_ID");

    // An empty option means no id has been stored yet.
    if (deviceIdOption.isEmpty()) {
      // The marker is only checked at the point where a new id is generated.
      Objects.requireNonNull(marker);
      String deviceId = UUID.randomUUID().toString();
      ((SettingsRepository) settings).putSetting("PLOT_DEVICE_ID", deviceId);

      return deviceId;
    } else {
      return deviceIdOption.get();
    }
  }
}
