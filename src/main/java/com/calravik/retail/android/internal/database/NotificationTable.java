/*
 * Works on the notification table, whose rows hold region data tied to local campaign rows through
 * campaignid. The constructor compiles a 23-column INSERT in the same column order as the schema
 * that NotificationTableMigration creates, and callers bind values by that order.
 * deleteByCampaignAndGeofence removes rows named by campaign server ID and geofence ID. It splits
 * large inputs into batches so each DELETE carries at most 40 bound arguments.
 */
package com.calravik.retail.android.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NotificationTable extends BaseStore {
    public final GeohashNotificationTable geohashNotificationTable;
    public final CustomRegionFieldsStore customRegionFieldsStore;
    public final SQLiteStatement insertStatement;
    public final TriggerPropertiesStore triggerPropertiesStore;

    @Override
    public String getTableName() {
        return "notification";
    }

    /**
     * Zero is treated as absent, so a real zero cannot be stored through this helper; e.g. a value
     * of 0 binds SQL NULL, while 7 binds 7.
     */
    public final void bindNullableLong(final SQLiteStatement statement, final int index, final long value) {
        if(value == 0) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }

    public NotificationTable(SQLiteDatabase db, GeohashNotificationTable geohashNotificationTable, CustomRegionFieldsStore customRegionFieldsStore,
                             TriggerPropertiesStore triggerPropertiesStore) {
        super(db);
        this.geohashNotificationTable = geohashNotificationTable;
        this.customRegionFieldsStore = customRegionFieldsStore;
        this.insertStatement = db.compileStatement("INSERT INTO " + getTableName() + "(" +
                "id, " +
                "campaignid, " +
                "geofence_id, " +
                "latitude, " +
                "longitude, " +
                "match_range, " +
                "match_range_lat, " +
                "match_range_long, " +
                "offered, " +
                "delete_after_match, " +
                "opening_hours_mon, " +
                "opening_hours_tue, " +
                "opening_hours_wed, " +
                "opening_hours_thu, " +
                "opening_hours_fri, " +
                "opening_hours_sat, " +
                "opening_hours_sun, " +
                "beacon_uuid, " +
                "beacon_major_id, " +
                "beacon_minor_id, " +
                "region_label, " +
                "is_polygon, " +
                "is_external_region " +
                ")" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        this.triggerPropertiesStore = triggerPropertiesStore;
    }

    /**
     * Deletes the geofence notifications with the given campaign and geofence ID.
     * If any campaign/geofence pairs do not exist in the database, they are silently ignored.
     *
     * @param pairs An array of notification campaign ID/geofence ID pairs to delete
     */
    public void deleteByCampaignAndGeofence(final String[][] pairs) {
        // Returns before building SQL, since zero pairs would leave a bare WHERE clause.
        if(pairs.length == 0) {
            return;
        }

        final int chunkSize = 20;
        // Delete in chunks of 'chunkSize' at once
        if(pairs.length > chunkSize) {
            for(int chunkStart = 0; chunkStart < pairs.length; chunkStart += chunkSize) {
                final int chunkEnd = chunkStart + Math.min(chunkSize, pairs.length - chunkStart);
                final String[][] subArray = Arrays.copyOfRange(pairs, chunkStart, chunkEnd);

                deleteByCampaignAndGeofence(subArray);
            }

            return;
        }

        final StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("DELETE FROM ")
                .append(getTableName())
                .append(" WHERE ");

        final List<Object> args = new ArrayList<>(pairs.length * 2);
        for(int i = 0; i < pairs.length; ++i) {
            final String[] pair = pairs[i];
            // Each pair needs at least two elements, campaign server ID first and geofence ID
            // second; a shorter array throws ArrayIndexOutOfBoundsException.
            final String campaignId = pair[0];
            final String geofenceId = pair[1];

            // The subquery turns the campaign server ID into the local campaign row id, so a pair
            // with an unknown server ID matches nothing.
            sqlBuilder
                    .append("(")
                    .append("campaignid IN ")
                    .append("(SELECT id FROM campaign WHERE server_id=?)")
                    .append(" AND geofence_id=?")
                    .append(")");

            args.add(campaignId);
            args.add(geofenceId);

            // Clauses are joined with OR; e.g. two pairs give "(...) OR (...)" with arguments [c1,
            // g1, c2, g2] in that order.
            if(i + 1 < pairs.length) {
                sqlBuilder.append(" OR ");
            }
        }

        // Values go in as bind arguments rather than being spliced into the SQL text.
        database.execSQL(sqlBuilder.toString(), args.toArray());
    }
}
