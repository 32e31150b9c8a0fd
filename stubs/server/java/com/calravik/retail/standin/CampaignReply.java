// Stand-in for the library's HTTP back end, which can't be had here: builds the reply to a data
// update (storeEventsAndLoadNotifications) from the campaigns of the data file, in the FlatBuffers
// layout that the library's accessors read (documented in internal/sync/PushMessage).
package com.calravik.retail.standin;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CampaignReply {
    /**
     * Campaigns whose centre lies within this distance of the posted location are sent.
     */
    static final double NEAR_METRES = 5000;

    /**
     * Geohash length of the tiles the campaigns are grouped in (about 4.9 km square at the
     * equator). The library keeps a tile's geohash as it comes and sends it back in loadedTiles.
     */
    static final int TILE_PRECISION = 5;

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    // handler_type codes as NotificationStore reads them: 0 plain, 1 landing page, 2 app link,
    // 3 geotrigger, 4 contextual page.
    private static final List<String> HANDLER_TYPES =
            List.of("default", "landingPage", "applink", "geotrigger", "contextualPage");

    private CampaignReply() {
    }

    /**
     * The reply to a data update. With a location, the campaigns near it are sent, grouped by the
     * tile of their centre; without one, the tiles the device has loaded are sent again. Loaded
     * tiles with nothing to send come back empty, which clears them on the device. Every tile
     * carries the given version.
     */
    public static byte[] build(List<?> campaigns, double[] location, Collection<String> loadedTiles, long version) {
        Map<String, List<Map<?, ?>>> tiles = new LinkedHashMap<>();
        for (Object item : campaigns) {
            Map<?, ?> campaign = (Map<?, ?>) item;
            double latitude = number(campaign, "latitude");
            double longitude = number(campaign, "longitude");
            String tile = geohash(latitude, longitude, TILE_PRECISION);
            boolean send = location != null
                    ? distanceMetres(location[0], location[1], latitude, longitude) <= NEAR_METRES
                    : loadedTiles.contains(tile);
            if (send) {
                tiles.computeIfAbsent(tile, t -> new ArrayList<>()).add(campaign);
            }
        }
        for (String tile : loadedTiles) {
            tiles.putIfAbsent(tile, new ArrayList<>());
        }

        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        List<Integer> campaignTables = new ArrayList<>();
        List<Integer> cooldownTables = new ArrayList<>();
        int[] groups = new int[tiles.size()];
        int g = 0;
        for (Map.Entry<String, List<Map<?, ?>>> tile : tiles.entrySet()) {
            int[] notifications = new int[tile.getValue().size()];
            for (int i = 0; i < notifications.length; i++) {
                Map<?, ?> campaign = tile.getValue().get(i);
                // The id within this message, which the notification refers to.
                long id = campaignTables.size() + 1;
                campaignTables.add(campaign(b, campaign, id));
                if (campaign.get("cooldownSeconds") != null) {
                    cooldownTables.add(cooldownGroup(b, campaign));
                }
                // "campaignRef" makes the notification refer to another id, for a broken reply.
                notifications[i] = notification(b, campaign, integer(campaign, "campaignRef", id));
            }
            int value = b.createString(tile.getKey());
            int notificationVector = b.createVectorOfTables(notifications);
            // table GeohashGroup
            b.startTable(3);
            b.addOffset(0, value, 0);
            b.addLong(1, version, 0L);
            b.addOffset(2, notificationVector, 0);
            groups[g++] = b.endTable();
        }
        int geohashVector = b.createVectorOfTables(groups);
        int campaignVector = b.createVectorOfTables(toArray(campaignTables));
        int cooldownVector = cooldownTables.isEmpty() ? 0 : b.createVectorOfTables(toArray(cooldownTables));

        // table SyncResponse (root): a full update, store_events and update_interval left at their
        // defaults (true, -1).
        b.startTable(10);
        b.addOffset(0, geohashVector, 0);
        b.addOffset(1, campaignVector, 0);
        b.addOffset(3, cooldownVector, 0);
        b.addBoolean(4, true, false);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    // table Campaign
    private static int campaign(FlatBufferBuilder b, Map<?, ?> c, long id) {
        int serverId = b.createString(text(c, "id"));
        int message = b.createString(optionalText(c, "message", ""));
        int data = b.createString(optionalText(c, "data", ""));
        int experimentId = optionalString(b, c, "experimentId");
        int timespans = 0;
        if (c.get("timespans") != null) {
            List<?> spans = (List<?>) c.get("timespans");
            int[] tables = new int[spans.size()];
            for (int i = 0; i < tables.length; i++) {
                Map<?, ?> span = (Map<?, ?>) spans.get(i);
                // table Timespan
                b.startTable(2);
                b.addLong(0, integer(span, "start", -1), -1L);
                b.addLong(1, integer(span, "end", -1), -1L);
                tables[i] = b.endTable();
            }
            timespans = b.createVectorOfTables(tables);
        }
        b.startTable(14);
        b.addLong(0, id, 0L);
        b.addOffset(1, serverId, 0);
        b.addOffset(2, message, 0);
        b.addOffset(3, data, 0);
        b.addByte(4, (byte) handlerType(c), 0);
        b.addBoolean(5, flag(c, "triggerOnExit"), false);
        b.addBoolean(6, flag(c, "ignoreAppCooldown"), false);
        b.addInt(7, (int) integer(c, "dwellingMinutes", -1), -1);
        b.addOffset(8, experimentId, 0);
        b.addInt(9, (int) integer(c, "experimentMessageId", -1), -1);
        b.addLong(10, integer(c, "startTimestamp", -1), -1L);
        b.addLong(11, integer(c, "endTimestamp", -1), -1L);
        b.addOffset(13, timespans, 0);
        return b.endTable();
    }

    // table GeohashNotification: the campaign's geofence (and beacon, when it has one)
    private static int notification(FlatBufferBuilder b, Map<?, ?> c, long campaignId) {
        int geofenceId = b.createString(optionalText(c, "geofenceId", text(c, "id")));
        // region_label is bound as a string, so it is always sent.
        int regionLabel = b.createString(optionalText(c, "regionLabel", ""));
        int beaconUuid = optionalString(b, c, "beaconUuid");
        int polygon = 0;
        if (c.get("polygon") != null) {
            // [PolygonVertex]: [latitude, longitude, match range] structs, written backwards.
            List<?> vertices = (List<?>) c.get("polygon");
            b.startVector(12, vertices.size(), 4);
            for (int i = vertices.size() - 1; i >= 0; i--) {
                List<?> vertex = (List<?>) vertices.get(i);
                b.prep(4, 12);
                for (int j = 2; j >= 0; j--) {
                    b.putFloat(((Number) vertex.get(j)).floatValue());
                }
            }
            polygon = b.endVector();
        }
        b.startTable(13);
        b.addLong(0, campaignId, 0L);
        b.addOffset(1, geofenceId, 0);
        b.addOffset(2, regionLabel, 0);
        b.addOffset(3, beaconUuid, 0);
        b.addInt(4, (int) integer(c, "beaconMajor", -1), -1);
        b.addInt(5, (int) integer(c, "beaconMinor", -1), -1);
        b.addStruct(6, coordinate(b, number(c, "latitude"), number(c, "longitude")), 0);
        b.addInt(7, (int) integer(c, "radius", -1), -1);
        b.addOffset(10, polygon, 0);
        return b.endTable();
    }

    // struct Coordinate, written inline in its table; the builder writes backwards, so latitude
    // ends up at +0.
    private static int coordinate(FlatBufferBuilder b, double latitude, double longitude) {
        b.prep(4, 8);
        b.putFloat((float) longitude);
        b.putFloat((float) latitude);
        return b.offset();
    }

    // table CooldownGroup: a group named after the campaign's id applies to that campaign.
    private static int cooldownGroup(FlatBufferBuilder b, Map<?, ?> c) {
        int id = b.createString(text(c, "id"));
        b.startTable(2);
        b.addOffset(0, id, 0);
        b.addInt(1, (int) integer(c, "cooldownSeconds", -1), -1);
        return b.endTable();
    }

    static String geohash(double latitude, double longitude, int precision) {
        double[] latitudes = {-90, 90};
        double[] longitudes = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < precision) {
            // Bits alternate between longitude (first) and latitude, five to a character.
            double[] range = even ? longitudes : latitudes;
            double value = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static int handlerType(Map<?, ?> c) {
        Object value = c.get("handlerType");
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        int code = HANDLER_TYPES.indexOf(value);
        if (code < 0) {
            throw new IllegalArgumentException("handlerType must be one of " + HANDLER_TYPES + ": " + value);
        }
        return code;
    }

    private static int optionalString(FlatBufferBuilder b, Map<?, ?> c, String key) {
        return c.get(key) != null ? b.createString(c.get(key).toString()) : 0;
    }

    private static String text(Map<?, ?> c, String key) {
        if (c.get(key) == null) {
            throw new IllegalArgumentException("a campaign needs \"" + key + "\": " + c);
        }
        return c.get(key).toString();
    }

    private static String optionalText(Map<?, ?> c, String key, String fallback) {
        return c.get(key) != null ? c.get(key).toString() : fallback;
    }

    private static double number(Map<?, ?> c, String key) {
        if (!(c.get(key) instanceof Number)) {
            throw new IllegalArgumentException("a campaign needs a number \"" + key + "\": " + c);
        }
        return ((Number) c.get(key)).doubleValue();
    }

    private static long integer(Map<?, ?> c, String key, long fallback) {
        return c.get(key) instanceof Number ? ((Number) c.get(key)).longValue() : fallback;
    }

    private static boolean flag(Map<?, ?> c, String key) {
        return Boolean.TRUE.equals(c.get(key));
    }

    private static int[] toArray(List<Integer> offsets) {
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }
}
