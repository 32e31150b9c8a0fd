/*
 * Stores settings as key and text-value rows in a SQLite settings table, alongside a properties
 * table, with typed getters and setters that all convert through strings. The constructor
 * registers the migration that creates both tables and, when upgrading from before version 5,
 * copies known SharedPreferences keys into settings. Getters return Option, empty when the key is
 * absent, and the numeric getters parse the stored text. The service-enabled flag is written both
 * to settings and to the ServiceEnabledStore preferences.
 */
package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.support.Settings;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.platform.ServiceEnabledStore;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsRepository implements Formatter {

    public final DatabaseHelper helper;
    public final Settings serviceEnabledStore;
    /**
     * Used by both putDate and getDate, so a stored date parses back only when it was written in
     * this same pattern.
     */
    public SimpleDateFormat dateFormat;

    /**
     * context and prefsName are captured by the migration and read only during an upgrade from a
     * version below 5.
     */
    public SettingsRepository(DatabaseHelper helper, Settings serviceEnabledStore, final Context context, final String prefsName) {
        this.helper = helper;
        this.serviceEnabledStore = serviceEnabledStore;
        dateFormat = PlotHelpers.createDateFormat("HH:mm:ss MMM d yyyy");
        // The migration's putSetting and setServiceEnabled calls go through helper.getDatabase
        // rather than the db passed to upgrade.
        helper.addMigration(new SchemaMigration() {
            @Override
            public void create(SQLiteDatabase db) {
                // Each table is dropped before it is created, so rerunning create discards all
                // existing settings and properties.
                db.execSQL("DROP TABLE IF EXISTS settings;");
                db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
                db.execSQL("DROP TABLE IF EXISTS properties;");
                db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");
            }

            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Databases older than version 5 get both tables recreated, and each listed
                // preference key that is present is copied into settings.
                if (oldVersion < 5) {
                    db.execSQL("DROP TABLE IF EXISTS settings;");
                    db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
                    db.execSQL("DROP TABLE IF EXISTS properties;");
                    db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");

                    // MODE_MULTI_PROCESS makes Android reload the file, so values written by
                    // another process are visible.
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);

                    if(prefs.contains("PLOT_DEVICE_ID")) {
                        putSetting("PLOT_DEVICE_ID", prefs.getString("PLOT_DEVICE_ID", null));
                    }
                    if(prefs.contains("PLOT_PUBLIC_KEY")) {
                        putSetting("PLOT_PUBLIC_KEY", prefs.getString("PLOT_PUBLIC_KEY", null));
                    }
                    if(prefs.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
                        putLong("PLOT_NOTIFICATIONS_TIMESTAMP", prefs.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
                    }
                    if(prefs.contains("PLOT_LOCATION_TIMESTAMP")) {
                        putLong("PLOT_LOCATION_TIMESTAMP", prefs.getLong("PLOT_LOCATION_TIMESTAMP", 0));
                    }
                    if(prefs.contains("PLOT_APP_NAME")) {
                        putSetting("PLOT_APP_NAME", prefs.getString("PLOT_APP_NAME", null));
                    }
                    if(prefs.contains("PLOT_APP_VERSION")) {
                        putSetting("PLOT_APP_VERSION", prefs.getString("PLOT_APP_VERSION", null));
                    }
                    if(prefs.contains("PLOT_PLATFORM")) {
                        putSetting("PLOT_PLATFORM", prefs.getString("PLOT_PLATFORM", null));
                    }
                    if(prefs.contains("PLOT_PLATFORM_VERSION")) {
                        putSetting("PLOT_PLATFORM_VERSION", prefs.getString("PLOT_PLATFORM_VERSION", null));
                    }
                    if(prefs.contains("PLOT_HARDWARE_MANUFACTURER")) {
                        putSetting("PLOT_HARDWARE_MANUFACTURER", prefs.getString("PLOT_HARDWARE_MANUFACTURER", null));
                    }
                    if(prefs.contains("PLOT_HARDWARE_MODEL")) {
                        putSetting("PLOT_HARDWARE_MODEL", prefs.getString("PLOT_HARDWARE_MODEL", null));
                    }
                    if(prefs.contains("PLOT_PLOT_VERSION")) {
                        putSetting("PLOT_PLOT_VERSION", prefs.getString("PLOT_PLOT_VERSION", null));
                    }
                    if(prefs.contains("PLOT_LAST_MATCH_TIMESTAMP")){
                        putLong("PLOT_LAST_MATCH_TIMESTAMP", prefs.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
                    }
                    if(prefs.contains("PLOT_EMULATOR_TESTING")) {
                        // Booleans are stored as the text true or false, which getBoolean reads
                        // back.
                        putSetting("PLOT_EMULATOR_TESTING", prefs.getBoolean("PLOT_EMULATOR_TESTING", false) ? "true" :  "false");
                    }
                    // The service flag is read before the preferences are cleared, because clear
                    // wipes every key, this one included.
                    boolean serviceEnabledExists = prefs.contains("PLOT_SERVICE_ENABLED");
                    boolean serviceEnabled = prefs.getBoolean("PLOT_SERVICE_ENABLED", false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear(); //clear all stored data
                    editor.apply();
                    // Written back only when the old preferences held the key, and then to both
                    // settings and the ServiceEnabledStore preferences.
                    if(serviceEnabledExists){
                        setServiceEnabled(serviceEnabled);
                    }
                } else if (oldVersion < 28) {
                    // Only versions 5 through 27 take this branch; older databases already got the
                    // column from the recreated table.
                    db.execSQL("ALTER TABLE properties ADD COLUMN is_server_side INTEGER NOT NULL DEFAULT 0");
                }

                // These deletes run on every upgrade whatever oldVersion is, so the three
                // timestamps copied above never survive an upgrade.
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
                db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
            }
        });
    }

	public final void putSetting(String key, String value) {
        SQLiteDatabase db = helper.getDatabase();
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // replace inserts or overwrites the row with this key, so a second put for the same key
        // keeps only the latest value.
        db.replace("settings", null, v);
	}

    public final Option<Boolean> getBoolean(String key){
        Option<String> optionValue = getString(key);
        if(optionValue.isEmpty()){
            return None.getInstance();
        } else {
            // Even if it's not 'true' or 'false' we just return a boolean, instead of having a third possible value.
            return new Some<>("true".equals(optionValue.get()));
        }
    }

	public Map<String, String> getProperties() {
		Map<String, String> props = new HashMap<>();
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        try {
            c = db.query("properties", new String[]{"property", "value"}, null, null, null, null, null);
            // Rows are loaded whatever their is_server_side flag; an empty table gives an empty
            // map.
            while (c.moveToNext())
                props.put(c.getString(c.getColumnIndex("property")), c.getString(c.getColumnIndex("value")));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return props;
	}

	public final Option<Double> getDouble(String key) {
        Option<String> value = getString(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            // A stored value that is not a number makes parseDouble throw NumberFormatException,
            // which is not caught here; getInt and getLong behave the same way.
            return new Some<>(Double.parseDouble(value.get()));
        }
	}

    public final Option<Integer> getInt(String key) {
        Option<String> value = getString(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>(Integer.parseInt(value.get()));
        }
    }

	public final Option<Long> getLong(String key) {
        Option<String> value = getString(key);

        if (value.isEmpty()) {
            return None.getInstance();
        } else {
            return new Some<>(Long.parseLong(value.get()));
        }
	}

	public final Option<String> getString(String key) {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        try {
            c = db.query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
            // key is the primary key, so at most one row matches and moveToFirst is enough.
            if (c.moveToFirst()) {
                return new Some<>(c.getString(0));
            }
            return None.getInstance();
        } finally {
            if (c != null) {
                c.close();
            }
        }
	}

	/**
	 * The flag is written to both the settings table and the ServiceEnabledStore preferences, so the two
	 * stores stay in step.
	 */
	public void setServiceEnabled(boolean enabled) {
		putSetting("PLOT_SERVICE_ENABLED", enabled ? "true" :  "false");
        // The cast assumes the Settings instance is a ServiceEnabledStore; apply writes the
        // preference asynchronously.
        SharedPreferences.Editor editor = ((ServiceEnabledStore) this.serviceEnabledStore).getPreferences().edit();
        editor.putBoolean("PLOT_SERVICE_ENABLED", enabled);
        editor.apply();
	}

	public Option<LocationWithAccuracy> getTestLocation() {
        Option<Double> lat = getDouble("PLOT_TEST_LOCATION_LATITUDE");
        Option<Double> lng = getDouble("PLOT_TEST_LOCATION_LONGITUDE");
        Option<String> optionAccuracy = getString("PLOT_TEST_LOCATION_ACCURACY");
        Option<Float> acc;
        // There is no float getter, so accuracy is parsed here; a location is returned only when
        // latitude, longitude and accuracy are all stored.
        if(optionAccuracy.isEmpty()){
            acc = None.getInstance();
        } else {
            acc = new Some<>(Float.parseFloat(optionAccuracy.get()));
        }
		
        if (!lat.isEmpty() && !lng.isEmpty() && !acc.isEmpty()) {
			return new Some<>(new LocationWithAccuracy(lat.get(), lng.get(), acc.get()));
		} else {
			return None.getInstance();
		}
	}

    public Option<List<String>> getTransitionRecognitionActivities() {
        Option<String> option = getString("PLOT_TRANSITION_RECOGNITION_ACTIVITIES");
        final Option<List<String>> result;
        if (option.isDefined()) {
            String acts = option.get();
            List<String> list = new ArrayList<>();
            // Stored text ends with a trailing "&"; String.split drops the trailing empty entry,
            // so "a&b&" reads back as two items. An empty list is stored as "", whose one empty
            // item is skipped.
            for(String act: acts.split("&")){
                if (!act.isEmpty()) {
                    list.add(act);
                }
            }
            result = new Some<>(list);
        } else {
            result = None.getInstance();
        }
        return result;
    }

    public Option<GeoPoint> getNotificationsLocation() {
        Option<Double> oLat = getDouble("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
        Option<Double> oLng = getDouble("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");

        // Both coordinates must be stored; if either is missing the result is None.
        if (!oLat.isEmpty() && !oLng.isEmpty()) {
            return new Some<>(new GeoPoint(oLat.get(), oLng.get()));
        } else {
            return None.getInstance();
        }
    }

    public final void putLong(String key, long value){
        // Numbers are stored as decimal text, so 1500 becomes "1500", which getLong parses back.
        putSetting(key, "" + value);
    }

    public void setNotificationsForceUpdate(boolean forceUpdate) {
        putSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE", forceUpdate ? "true" :  "false");
    }

    public final void putInt(String key, int value){
        putSetting(key, "" + value);
    }

    /**
     * Uses Java's double-to-text conversion, so 1.5 is stored as "1.5" and getDouble parses it
     * back.
     */
    public final void putDouble(String key, double value){
        putSetting(key, "" + value);
    }

    public Set<String> getBeaconUuids() {
        Option<String> value = getString("PLOT_BEACON_UUIDS");

        if(value.isDefined()) {
            // Each comma-separated piece becomes one entry, so "a,b,a" gives the set {a, b};
            // duplicates collapse.
            String[] split = value.get().split(",");
            Set<String> beaconUuids = new HashSet<>(split.length);
            for (String uuid : split) {
                beaconUuids.add(uuid);
            }
            return beaconUuids;
        } else {
            return Collections.emptySet();
        }
    }

    public Option<LocationWithAccuracy> getLastLocationAcquired() {
        // The stored format is latitude:longitude:accuracy; a missing key, or a value that does
        // not split into three parsable numbers, ends in the catch and gives None.
        String string = getString("PLOT_LAST_LOCATION_ACQUIRED").getOrElse("");
        try {
            String[] split = string.split(":");
            return new Some<>(new LocationWithAccuracy(Double.valueOf(split[0]), Double.valueOf(split[1]), Float.valueOf(split[2])));
        } catch (Exception e){
            return None.getInstance();
        }
    }

    public final Option<Date> getDate(String key){
        Option<String> oValue = getString(key);

        if (!oValue.isEmpty()) {
            String value = oValue.get();
            try {
                // An unparsable value prints its stack trace and falls through to None.
                return new Some<>(dateFormat.parse(value));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return None.getInstance();
    }

    public void setBeaconUuids(Set<String> beaconUuids){
        // An empty set removes the key rather than storing anything, so getBeaconUuids then
        // returns an empty set.
        if(beaconUuids.isEmpty()){
            remove("PLOT_BEACON_UUIDS");
        } else {
            int i = 0;
            final StringBuilder sb = new StringBuilder();
            for(String uuid: beaconUuids){
                sb.append(uuid.toString());
                // A comma follows every element except the last, so a set of a and b is stored as
                // "a,b" in the set's iteration order.
                if(i < beaconUuids.size() - 1){
                    sb.append(",");
                }
                i++;
            }
            putSetting("PLOT_BEACON_UUIDS", sb.toString());
        }
    }

    public final void putProperty(String property, String value, boolean isServerSide) {
        SQLiteDatabase db = helper.getDatabase();
        // An empty value deletes the property instead of storing it; a null value does not match
        // here and goes to replace.
        if("".equals(value)){
            db.delete("properties", "property = ?", new String[]{property});
        } else {
            ContentValues v = new ContentValues();
            v.put("property", property);
            v.put("value", value);
            v.put("is_server_side", isServerSide ? 1 : 0);
            db.replace("properties", null, v);
        }
    }

    public final void remove(String key) {
        SQLiteDatabase db = helper.getDatabase();
        db.delete("settings", "key = ?", new String[]{key});
    }

    public void setSuspendInterval(Option<Integer> oSuspendInterval) {
        // An empty Option removes the key, so getInt then returns None rather than an older
        // interval.
        if(oSuspendInterval.isEmpty()){
            remove("PLOT_SUSPEND_INTERVAL");
        } else {
            putInt("PLOT_SUSPEND_INTERVAL", oSuspendInterval.get());
        }
    }

    public Option<Date> getLastMatchRunRegion(RegionType region) {
        // Each region type gets its own key by appending typeName to the prefix.
        return getDate("PLOT_LAST_MATCH_RUN_REGION_" + region.typeName);
    }

	public final void putDate(String key, Date value) {
		// The pattern has no milliseconds, so a date read back through getDate is truncated to
		// whole seconds.
		putSetting(key, dateFormat.format(value));
	}

    public void setTransitionRecognitionActivities(List<String> activities) {
        // An empty list still stores the key, as empty text, so the getter then returns Some of an
        // empty list rather than None.
        final StringBuilder sb = new StringBuilder();
        for(String act : activities){
            sb.append(act + "&");
        }
        putSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES", sb.toString());
    }
}
