/*
 * Compares a reported location-permission label with the one last saved in settings. When the
 * label differs, or nothing was saved yet, it emits a phone_state event and then saves the new
 * label.
 */
package com.calravik.retail.android.internal.dispatch;

import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.location.LocationPermission;
import com.calravik.retail.android.internal.support.Consumer;
import com.calravik.retail.android.internal.util.Option;

import java.util.Date;
import java.util.HashMap;

// Logs a phone_state event whenever the stored location services state changes.
public class LocationServicesStateHandler implements Consumer {
    public final MatchRunConfig matchRunConfig;

    public LocationServicesStateHandler(MatchRunConfig matchRunConfig) {
        this.matchRunConfig = matchRunConfig;
    }

    @Override
    public void accept(Object value) {
        // The value must be a LocationPermission; anything else fails this cast with a
        // ClassCastException.
        LocationPermission enabled = (LocationPermission) value;
        String enabledString = enabled.label;
        Option<String> currentValue = ((SettingsRepository) matchRunConfig.settings).getString("PLOT_LOCATION_SERVICES_ENABLED_V2");

        if (currentValue.isEmpty() || !currentValue.get().equals(enabledString)) {

            HashMap<String, String> fields = new HashMap<>(2);
            fields.put("current", enabledString);
            // Previous is "unknown" on the first report. Saving the label afterwards means a
            // repeat of the same label emits nothing.
            fields.put("previous", currentValue.isEmpty() ? "unknown" : currentValue.get());
            matchRunConfig.eventManager.addEvent("phone_state", new Date(), fields);

            ((SettingsRepository) matchRunConfig.settings).putSetting("PLOT_LOCATION_SERVICES_ENABLED_V2", enabledString);
        }
    }
}
