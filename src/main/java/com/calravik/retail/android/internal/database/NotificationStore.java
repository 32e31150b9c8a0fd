package com.calravik.retail.android.internal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.api.Reporter;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.dispatch.NotificationsListener;
import com.calravik.retail.android.internal.model.Cooldown;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.LogMessage;
import com.calravik.retail.android.internal.model.LogRecord;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.RegionType;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.platform.Clock;
import com.calravik.retail.android.internal.support.SegmentationEvaluator;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the synced notifications (tables notification, polygon, campaign, timespan,
 * segmentation_property, custom_region_fields, trigger_properties and cooldown_group) as
 * CampaignNotification and keeps their offered flag. The notification's internalId is its row id, which is
 * the internal id the filter and geotrigger results refer to.
 *
 * <p>Stored values are read as follows. Campaign start and end and timespan start and end are
 * epoch milliseconds, where NULL or -1 leaves that side open. opening_hours_mon .. _sun are bit masks
 * of the local hours of that day in which the notification may trigger (bit 0 is 00:00-00:59); a
 * day without a mask is closed, unless no day has one. handler_type 1 is a landing page, 2 an app
 * link, 3 a geotrigger and 4 a contextual page, anything else a plain notification. A cooldown
 * group whose id is a campaign's server id applies to that campaign, any other group to every
 * campaign that does not ignore the app cooldown. A campaign's segmentation id is its server id;
 * a segmentation property with occurrences counts how often the segmentation id in its key was
 * recorded within its interval.
 */
public final class NotificationStore implements Reporter {
    // Positions of the columns that every notification query selects; "id" occurs twice, so the
    // columns are read by position.
    static final int CAMPAIGN_ID = 0;
    /**
     * Every index counts the columns of COLUMNS after its %s slots are filled, so changing the
     * select list means renumbering these.
     */
    static final int GEOFENCE_ID = 1;
    static final int EXPERIMENT_ID = 2;
    static final int EXPERIMENT_MESSAGE_ID = 3;
    static final int LATITUDE = 4;
    static final int LONGITUDE = 5;
    static final int MESSAGE = 6;
    static final int TRIGGER_ON_EXIT = 7;
    static final int DWELLING_MINUTES = 8;
    static final int HANDLER_TYPE = 9;
    static final int DATA = 10;
    static final int MATCH_RANGE = 11;
    /**
     * 12 and 13 are is_inside and distance from the first slot. That slot must always expand to
     * exactly two columns, or every index from here on shifts.
     */
    static final int OPENING_HOURS = 14;
    static final int NOTIFICATION_ID = 15;
    static final int BEACON_MAJOR_ID = 16;
    static final int BEACON_MINOR_ID = 17;
    static final int IGNORE_APP_COOLDOWN = 18;
    static final int REGION_LABEL = 19;
    /**
     * 20 to 25 are the six NULL segmentation columns.
     */
    static final int OPENING_HOURS_SET = 26;
    static final int CAMPAIGN_ROW_ID = 27;
    static final int IS_POLYGON = 28;

    /**
     * The select list; the first slot is is_inside and distance, the second the opening hours of
     * today. The segmentation columns stay NULL: properties are read per campaign.
     */
    static final String COLUMNS = "c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, match_range, %s, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, NULL, NULL, NULL, NULL, NULL, NULL, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon";

    /** is_inside and distance to a location; takes latitude, longitude, latitude, latitude, longitude, longitude. */
    static final String LOCATION_COLUMNS = "CASE WHEN ((CAST(? AS REAL) BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (CAST(? AS REAL) BETWEEN (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance";

    /**
     * Still two columns, so OPENING_HOURS stays at 14 in queries without a location.
     */
    static final String NO_LOCATION_COLUMNS = "NULL is_inside, NULL distance";

    /** Each polygon vertex stands in for the notification's own centre and range. */
    static final String SOURCE = " FROM (SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered, beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id";

    /** Not offered (unless the argument is 1) and inside the campaign period; takes offered, now, now. */
    static final String ELIGIBLE = "((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL)))";

    /** The same text as CampaignNotification.getUniqueId. */
    static final String UNIQUE_ID = "(c.server_id || ';' || ifnull(geofence_id, '00000000000000000000000000000000') || CASE WHEN experiment_id IS NULL OR experiment_message_id IS NULL THEN '' ELSE ';' || experiment_id || ';' || experiment_message_id END)";

    /**
     * Sunday comes first, so DAY_OF_WEEK minus Calendar.SUNDAY (both counted from 1) indexes it:
     * Tuesday is 3 - 1 = 2.
     */
    static final String[] DAY_COLUMNS = {"opening_hours_sun", "opening_hours_mon", "opening_hours_tue",
            "opening_hours_wed", "opening_hours_thu", "opening_hours_fri", "opening_hours_sat"};

    public final Clock clock;
    public final DatabaseHelper databaseHelper;
    public final Formatter preferences;
    public final SegmentationEvaluator segmentationEvaluator;

    public NotificationStore(Clock clock, DatabaseHelper databaseHelper, Formatter preferences,
                             SegmentationEvaluator segmentationEvaluator) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;
        this.preferences = preferences;
        this.segmentationEvaluator = segmentationEvaluator;
    }

    /**
     * The limit nearest notifications of a region type that are not offered and inside their
     * campaign period, followed by those of the given unique ids (regions entered or dwelling),
     * wherever they are. With filter set, notifications outside their opening hours or timespans
     * or outside the device's segment are left out. The listener, unless empty, gets the result.
     */
    public List<CampaignNotification> findNearest(LocationWithAccuracy location, int limit, boolean filter, RegionType regionType,
                                           Collection<String> ids, NotificationsListener listener) {
        final String latitude = String.valueOf(location.latitude);
        final String longitude = String.valueOf(location.longitude);
        final String now = String.valueOf(currentTimestamp());
        final String openingHours = openingHoursColumn();
        final String regionFilter = regionFilter(regionType);
        // The second part has no ELIGIBLE condition, so listed ids come back even when offered or
        // outside their campaign period. UNION ALL keeps rows that both parts find, and
        // readNotifications drops the repeats.
        final String query = PlotHelpers.replaceParametersPlaceholder(
                "SELECT * FROM (SELECT " + String.format(COLUMNS, LOCATION_COLUMNS, openingHours) + SOURCE
                        + " WHERE " + regionFilter + " AND " + ELIGIBLE + " ORDER BY distance LIMIT ?)"
                        + " UNION ALL SELECT " + String.format(COLUMNS, LOCATION_COLUMNS, openingHours) + SOURCE
                        + " WHERE " + regionFilter + " AND " + UNIQUE_ID + " IN (PARAMETERS)", ids.size());

        // Bindings follow the query order: the six location values plus offered, now, now and
        // limit of the first part, then the six location values of the second part, then one per
        // id. Offered is bound as 0, so the first part keeps only notifications not yet offered.
        final List<String> args = new ArrayList<>(Arrays.asList(latitude, longitude, latitude, latitude, longitude, longitude,
                "0", now, now, String.valueOf(limit),
                latitude, longitude, latitude, latitude, longitude, longitude));
        args.addAll(ids);

        final List<LogRecord> records = new ArrayList<>();
        // The query itself limits the nearest part; the listed ids may add any number of rows.
        final List<CampaignNotification> notifications = readNotifications(query, args.toArray(new String[0]),
                Integer.MAX_VALUE, filter, records);
        if (listener != null && !listener.isEmpty()) {
            listener.onNotificationsLoaded(records, notifications, location);
        }
        return notifications;
    }

    /**
     * Fills a template with four %s slots: the opening hours of its first part, which has no
     * location and so also gets is_inside and distance as NULL, that part's condition on the
     * region type, the opening hours of its second part, and that part's condition, which takes
     * the notifications of the given unique ids. The first part ends with a LIMIT and one closing
     * parenthesis too many; it is wrapped in a sub-select so that the UNION ALL may follow it.
     */
    public String buildQuery(String template, RegionType regionType, Collection<String> ids) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        // The ids go through a temporary table of this connection, so they are bound, not quoted.
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS query_ids (notification_id TEXT)");
        // Clearing first keeps ids of an earlier call out of this query. The returned query reads
        // query_ids, so it has to run on this connection before the next buildQuery call replaces
        // them.
        db.delete("query_ids", null, null);
        for (String id : ids) {
            final ContentValues values = new ContentValues();
            values.put("notification_id", id);
            db.insert("query_ids", null, values);
        }

        final String openingHours = openingHoursColumn();
        final String regionFilter = regionFilter(regionType);
        return "SELECT * FROM (" + String.format(template,
                NO_LOCATION_COLUMNS + ", " + openingHours,
                regionFilter + " AND",
                openingHours,
                regionFilter + " AND " + UNIQUE_ID + " IN (SELECT notification_id FROM query_ids)");
    }

    /**
     * Runs a query with the columns of COLUMNS and turns its rows into at most limit
     * notifications; rows repeating a notification and vertex are skipped. With filter set, a
     * notification outside its opening hours or timespans or outside the device's segment is
     * left out and explained in records.
     */
    public List<CampaignNotification> readNotifications(String query, String[] args, int limit, boolean filter,
                                                 List<LogRecord> records) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final long now = currentTimestamp();
        // Local hour 0 to 23, the bit index into today's opening-hours mask.
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // preferences is cast only when filter is set, and then it has to be a SettingsRepository.
        final Map<String, String> deviceProperties = filter ? ((SettingsRepository) preferences).getProperties()
                : Collections.<String, String>emptyMap();

        // Caches keyed by campaign row id, so a campaign's timespans, properties and segment check
        // are done once per call however many rows it has.
        final Map<Long, List<Timespan>> timespans = new HashMap<>();
        final Map<Long, List<SegmentationProperty>> segmentations = new HashMap<>();
        final Map<Long, Boolean> inSegment = new HashMap<>();
        final Set<String> seen = new HashSet<>();
        final List<CampaignNotification> notifications = new ArrayList<>();

        final Cursor c = db.rawQuery(query, args);
        try {
            // limit counts kept notifications; duplicate and filtered rows do not use it up.
            // Checking it first stops before reading a row that would not be kept.
            while (notifications.size() < limit && c.moveToNext()) {
                // The vertex position and range belong to the key because each polygon vertex
                // arrives as its own row and becomes its own notification. Only an exact repeat,
                // as from the UNION ALL of findNearest, is skipped.
                final String key = c.getLong(NOTIFICATION_ID) + ";" + c.getString(LATITUDE) + ";"
                        + c.getString(LONGITUDE) + ";" + c.getString(MATCH_RANGE);
                if (!seen.add(key)) {
                    continue;
                }

                final long campaignRowId = c.getLong(CAMPAIGN_ROW_ID);
                // timespans and segmentations are filled together, so one check covers both.
                if (!timespans.containsKey(campaignRowId)) {
                    timespans.put(campaignRowId, loadTimespans(db, campaignRowId));
                    segmentations.put(campaignRowId, loadSegmentationProperties(db, campaignRowId));
                }
                // Built before filtering, so a rejected notification can still be logged.
                final CampaignNotification notification = readNotification(db, c, timespans.get(campaignRowId),
                        segmentations.get(campaignRowId));

                if (filter) {
                    // A miss on either opening hours or timespans is logged as
                    // OUTSIDE_OPENING_HOURS.
                    if (!isOpen(c, hour) || !isWithinTimespans(timespans.get(campaignRowId), now)) {
                        records.add(new LogRecord(notification, LogMessage.OUTSIDE_OPENING_HOURS));
                        continue;
                    }
                    if (!inSegment.containsKey(campaignRowId)) {
                        inSegment.put(campaignRowId, isInSegment(segmentations.get(campaignRowId), deviceProperties, now));
                    }
                    if (!inSegment.get(campaignRowId)) {
                        records.add(new LogRecord(notification, LogMessage.SEGMENTATION_FILTERED));
                        continue;
                    }
                }
                notifications.add(notification);
            }
        } finally {
            c.close();
        }
        return notifications;
    }

    /**
     * The notifications with these row ids, one per id, polygon or not.
     */
    public List<CampaignNotification> loadNotifications(Collection<Integer> internalIds) {
        // Reads notification directly, without the polygon join, so each row id gives one row with
        // its own centre and range. NULL fills the opening-hours slot. The rows are not limited by
        // offered flag, campaign period or region type.
        final String query = PlotHelpers.replaceParametersPlaceholder(
                "SELECT " + String.format(COLUMNS, NO_LOCATION_COLUMNS, "NULL")
                        + " FROM notification n JOIN campaign c ON n.campaignid=c.id WHERE n.id IN (PARAMETERS)",
                internalIds.size());
        final String[] args = new String[internalIds.size()];
        int i = 0;
        for (Integer id : internalIds) {
            args[i++] = String.valueOf(id);
        }
        return readNotifications(query, args, Integer.MAX_VALUE, false, new ArrayList<LogRecord>());
    }

    /**
     * Sets or clears the offered flag of the notifications with these row ids.
     */
    public void markOffered(Collection<Integer> internalIds, boolean offered) {
        final SQLiteDatabase db = databaseHelper.getDatabase();
        final List<Integer> ids = new ArrayList<>(internalIds);
        // At most 50 ids per statement.
        for (int start = 0; start < ids.size(); start += 50) {
            // For example, 120 ids run as chunks of 50, 50 and 20, each with the flag as its first
            // binding.
            final List<Integer> chunk = ids.subList(start, Math.min(start + 50, ids.size()));
            final Object[] args = new Object[chunk.size() + 1];
            args[0] = offered ? 1 : 0;
            for (int i = 0; i < chunk.size(); i++) {
                args[i + 1] = chunk.get(i);
            }
            db.execSQL(PlotHelpers.replaceParametersPlaceholder(
                    "UPDATE notification SET offered = ? WHERE id IN (PARAMETERS)", chunk.size()), args);
        }
    }

    /**
     * Epoch milliseconds, the unit of the campaign and timespan bounds.
     */
    public final long currentTimestamp() {
        // The UTC calendar fixes only the fields; the millisecond value itself does not depend on
        // a time zone.
        return clock.getUtcCalendar().getTimeInMillis();
    }

    public final String openingHoursColumn() {
        // Uses the device's default time zone, like the hour in readNotifications, so opening
        // hours are local.
        return DAY_COLUMNS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    /**
     * Notifications with trigger properties are external, otherwise a major id makes a beacon, as
     * in CampaignNotification.getRegionType.
     */
    public final String regionFilter(RegionType regionType) {
        // A NULL is_external_region counts as 0. Any other type, null included, selects plain
        // geofences.
        if (RegionType.EXTERNAL.equals(regionType)) {
            return "ifnull(is_external_region, 0) = 1";
        } else if (RegionType.BEACON.equals(regionType)) {
            return "ifnull(is_external_region, 0) = 0 AND beacon_major_id IS NOT NULL";
        }
        return "ifnull(is_external_region, 0) = 0 AND beacon_major_id IS NULL";
    }

    public final CampaignNotification readNotification(SQLiteDatabase db, Cursor c, List<Timespan> timespans,
                                                List<SegmentationProperty> segmentationProperties) {
        final long notificationId = c.getLong(NOTIFICATION_ID);
        final String campaignId = c.getString(CAMPAIGN_ID);
        // A NULL handler type reads as 0, a plain notification.
        final int handlerType = c.isNull(HANDLER_TYPE) ? 0 : c.getInt(HANDLER_TYPE);

        // Unless both coordinates are present, the notification has no location.
        final Option<GeoPoint> location = c.isNull(LATITUDE) || c.isNull(LONGITUDE) ? None.<GeoPoint>getInstance()
                : new Some<>(new GeoPoint(c.getDouble(LATITUDE), c.getDouble(LONGITUDE)));

        // The handler flags follow in the order landing page, geotrigger, app link, contextual
        // page, which is 1, 3, 2, 4. The row id is narrowed to int as internalId, the type of the
        // ids that loadNotifications and markOffered take.
        return new CampaignNotification(
                campaignId,
                optionalString(c, GEOFENCE_ID),
                location,
                optionalInt(c, BEACON_MAJOR_ID),
                optionalInt(c, BEACON_MINOR_ID),
                c.getString(MESSAGE),
                timespans,
                c.getString(DATA),
                c.getString(REGION_LABEL),
                optionalInt(c, MATCH_RANGE),
                !c.isNull(TRIGGER_ON_EXIT) && c.getInt(TRIGGER_ON_EXIT) != 0,
                c.isNull(DWELLING_MINUTES) ? 0 : c.getInt(DWELLING_MINUTES),
                loadCooldowns(db, campaignId, !c.isNull(IGNORE_APP_COOLDOWN) && c.getInt(IGNORE_APP_COOLDOWN) != 0),
                handlerType == 1,
                handlerType == 3,
                handlerType == 2,
                handlerType == 4,
                Collections.singletonList(campaignId),
                segmentationProperties,
                (int) notificationId,
                optionalString(c, EXPERIMENT_ID),
                optionalInt(c, EXPERIMENT_MESSAGE_ID),
                loadKeyValues(db, "custom_region_fields", notificationId),
                loadKeyValues(db, "trigger_properties", notificationId),
                !c.isNull(IS_POLYGON) && c.getInt(IS_POLYGON) != 0);
    }

    /**
     * Without any opening hours a notification is always open; otherwise the bit of the current
     * hour in today's mask decides.
     */
    public final boolean isOpen(Cursor c, int hour) {
        // OPENING_HOURS_SET is NULL only when no day has a mask.
        if (c.isNull(OPENING_HOURS_SET)) {
            return true;
        }
        // A long shift covers all 24 hours. A mask of 768 (bits 8 and 9) is open from 08:00 to
        // 09:59. A NULL mask for today means closed.
        return !c.isNull(OPENING_HOURS) && (c.getLong(OPENING_HOURS) & (1L << hour)) != 0;
    }

    /**
     * True without timespans, or when now lies in one of them.
     */
    public final boolean isWithinTimespans(List<Timespan> timespans, long now) {
        if (timespans.isEmpty()) {
            return true;
        }
        for (Timespan timespan : timespans) {
            // Both bounds are inclusive, and a missing bound leaves that side open.
            if ((timespan.startDate.isEmpty() || timespan.startDate.get().getTime() <= now)
                    && (timespan.endDate.isEmpty() || now <= timespan.endDate.get().getTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every property has to hold. A property with occurrences compares the number of times its
     * key was recorded as segmentation id within its interval; any other compares the device
     * property of that name, looked up with its type prefix first. A missing device property only
     * satisfies the negative operators.
     */
    public final boolean isInSegment(List<SegmentationProperty> properties, Map<String, String> deviceProperties, long now) {
        for (SegmentationProperty property : properties) {
            // A null stands for a property loadSegmentationProperties could not read, and it fails
            // the whole segment.
            if (property == null) {
                return false;
            }
            final boolean holds;
            if (property.occurrences.isDefined()) {
                // Without an interval every recorded occurrence counts. An interval of 3600
                // seconds counts those of the last 3,600,000 ms.
                final long since = property.intervalSeconds.isDefined() ? now - property.intervalSeconds.get() * 1000L : 0L;
                final long count = DatabaseUtils.longForQuery(
                        segmentationEvaluator.historyTable.databaseHelper.getDatabase(),
                        "SELECT COUNT(*) FROM notification_segmentation_history WHERE segmentation_id = ? AND timestamp >= ?",
                        new String[]{property.key, String.valueOf(since)});
                // The occurrences are the expected value and the count is the actual one, so GT
                // with 3 occurrences holds from 4 recordings on.
                holds = compare(property.operator, (long) property.occurrences.get(), count);
            } else {
                // The type-prefixed key takes precedence over the plain key.
                String value = deviceProperties.get(property.getPrefixedKey());
                if (value == null) {
                    value = deviceProperties.get(property.key);
                }
                if (value == null) {
                    holds = SegmentationOperator.NE_SEGMENTATION_OPERATOR.equals(property.operator)
                            || SegmentationOperator.N_CONTAINS_SEGMENTATION_OPERATOR.equals(property.operator);
                } else {
                    holds = compareValue(property.operator, property.value, value);
                }
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the device's value with the property's value as the property's type; a value that
     * does not parse as that type does not match.
     */
    public static boolean compareValue(SegmentationOperator operator, Object expected, String actual) {
        try {
            // An Integer expectation is compared as a long, so device values beyond int range
            // still parse.
            if (expected instanceof Integer) {
                return compare(operator, ((Integer) expected).longValue(), Long.parseLong(actual));
            } else if (expected instanceof Double) {
                return compare(operator, (Double) expected, Double.parseDouble(actual));
            } else if (expected instanceof Date) {
                // A Date is compared by its epoch milliseconds, so the device value has to be a
                // millisecond number.
                return compare(operator, ((Date) expected).getTime(), Long.parseLong(actual));
            } else if (expected instanceof Boolean) {
                // Boolean.valueOf never throws: anything but a case-insensitive true reads as
                // false.
                return compare(operator, (Boolean) expected, Boolean.valueOf(actual));
            }
            // Any other type compares as text, so the order is lexicographic: "10" is less than
            // "9".
            return compare(operator, String.valueOf(expected), actual);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads as "actual operator expected", so GT holds when actual is greater than expected.
     */
    public static <T extends Comparable<T>> boolean compare(SegmentationOperator operator, T expected, T actual) {
        final int order = actual.compareTo(expected);
        switch (operator) {
            case EQ_SEGMENTATION_OPERATOR:
                return order == 0;
            case NE_SEGMENTATION_OPERATOR:
                return order != 0;
            // The contains operators ignore order and compare text forms, so actual 1234 contains
            // expected 23.
            case CONTAINS_SEGMENTATION_OPERATOR:
                return String.valueOf(actual).contains(String.valueOf(expected));
            case N_CONTAINS_SEGMENTATION_OPERATOR:
                return !String.valueOf(actual).contains(String.valueOf(expected));
            case GT_SEGMENTATION_OPERATOR:
                return order > 0;
            case GE_SEGMENTATION_OPERATOR:
                return order >= 0;
            case LT_SEGMENTATION_OPERATOR:
                return order < 0;
            case LE_SEGMENTATION_OPERATOR:
                return order <= 0;
            default:
                // An operator not listed never holds.
                return false;
        }
    }

    public final List<Timespan> loadTimespans(SQLiteDatabase db, long campaignRowId) {
        final List<Timespan> timespans = new ArrayList<>();
        final Cursor c = db.query("timespan", new String[]{"\"startTimestamp\"", "\"endTimestamp\""},
                "campaignid = ?", new String[]{String.valueOf(campaignRowId)}, null, null, null);
        try {
            while (c.moveToNext()) {
                timespans.add(new Timespan(optionalDate(c, 0), optionalDate(c, 1)));
            }
        } finally {
            c.close();
        }
        return timespans;
    }

    /**
     * A property of a type or operator this version does not know is kept as null, which no
     * device satisfies.
     */
    public final List<SegmentationProperty> loadSegmentationProperties(SQLiteDatabase db, long campaignRowId) {
        final List<SegmentationProperty> properties = new ArrayList<>();
        final Cursor c = db.query("segmentation_property",
                new String[]{"\"key\"", "value", "property_type", "operator", "interval", "occurrences"},
                "campaignid = ?", new String[]{String.valueOf(campaignRowId)}, null, null, null);
        try {
            while (c.moveToNext()) {
                try {
                    // The arguments take column 3 before column 2, unlike the select order.
                    properties.add(SegmentationProperty.create(c.getString(0), c.getString(1), c.getInt(3), c.getInt(2),
                            optionalInt(c, 4), optionalInt(c, 5)));
                } catch (IllegalArgumentException e) {
                    // Kept as null rather than dropped, so isInSegment rejects the campaign
                    // instead of ignoring the condition.
                    properties.add(null);
                }
            }
        } finally {
            c.close();
        }
        return properties;
    }

    public final List<Cooldown> loadCooldowns(SQLiteDatabase db, String campaignId, boolean ignoreAppCooldown) {
        // Groups with a negative value are never loaded. With ignoreAppCooldown only the
        // campaign's own group applies. Otherwise every group whose id is no campaign's server id
        // also applies, while groups of other campaigns stay out.
        final String selection = ignoreAppCooldown ? "value >= 0 AND id = ?"
                : "value >= 0 AND (id = ? OR id NOT IN (SELECT server_id FROM campaign))";
        final List<Cooldown> cooldowns = new ArrayList<>();
        final Cursor c = db.query("cooldown_group", new String[]{"id", "value"}, selection,
                new String[]{campaignId}, null, null, null);
        try {
            while (c.moveToNext()) {
                cooldowns.add(new Cooldown(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return cooldowns;
    }

    /**
     * The key and value rows of custom_region_fields or trigger_properties for one notification.
     */
    public final Map<String, String> loadKeyValues(SQLiteDatabase db, String table, long notificationId) {
        final Map<String, String> values = new HashMap<>();
        final Cursor c = db.query(table, new String[]{"\"key\"", "value"}, "notificationid = ?",
                new String[]{String.valueOf(notificationId)}, null, null, null);
        try {
            while (c.moveToNext()) {
                // With duplicate keys, the last row read wins.
                values.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return values;
    }

    public static Option<String> optionalString(Cursor c, int index) {
        return c.isNull(index) ? None.<String>getInstance() : new Some<>(c.getString(index));
    }

    public static Option<Integer> optionalInt(Cursor c, int index) {
        return c.isNull(index) ? None.<Integer>getInstance() : new Some<>(c.getInt(index));
    }

    /** NULL and -1 are no date. */
    public static Option<Date> optionalDate(Cursor c, int index) {
        // -1 is the stored value for an open bound.
        return c.isNull(index) || c.getLong(index) == -1L ? None.<Date>getInstance() : new Some<>(new Date(c.getLong(index)));
    }
}
