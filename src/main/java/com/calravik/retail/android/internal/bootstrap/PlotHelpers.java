/*
 * Holds static helpers for the SDK's bootstrap code. They cover SQL placeholders, gzip-and-Base64
 * push payloads, distance math, reading plotconfig.json from assets, JSON marshalling,
 * notification grouping and intent delivery. Incoming broadcasts go to handleBroadcastIntent,
 * which takes a wake lock from SharedInstance and queues work on the database thread; that work
 * calls dispatchToIntentHandler, which finds the IntentHandler registered for the action. Outgoing
 * refreshes go through sendRefreshIntent and then instantiateAndPostReceiver, which builds the
 * receiver class directly and posts it to the main looper after beginning the OperationTracker.
 * The helpers keep no state of their own; shared state lives in PlotServicesProvider.registry and
 * SharedInstance.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.ReceiverRunnable;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.dispatch.NamedDatabaseWork;
import com.calravik.retail.android.internal.dispatch.NotificationsListener;
import com.calravik.retail.android.internal.dispatch.NotificationsLoadedListener;
import com.calravik.retail.android.internal.exceptions.MarshallerException;
import com.calravik.retail.android.internal.launcher.ActivityLauncher;
import com.calravik.retail.android.internal.model.NamedTimestamp;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.campaign.Metadata;
import com.calravik.retail.android.internal.campaign.Settings;
import com.calravik.retail.android.internal.campaign.CampaignResponse;
import com.calravik.retail.android.internal.query.FlagKey;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.support.Logger;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.sync.PushMessage;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Some;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlotHelpers
{
    /**
     * Replaces every occurrence of the literal token PARAMETERS with count bind markers, so "WHERE
     * id IN (PARAMETERS)" with count 3 becomes "WHERE id IN (?, ?, ?)".
     */
    public static String replaceParametersPlaceholder(String sql, int count)
    {
        String parameters = buildPlaceholders(count);

        return sql.replace("PARAMETERS", parameters);
    }

    /**
     * Turns Base64 text of a gzip stream into a PushMessage whose header offset has been read. It
     * returns None for null input, bad Base64, gzip read errors, payloads of four bytes or fewer
     * and parse failures, and it logs only the parse failures.
     */
    public static Option<PushMessage> parseMessageResponse(Context context, String value)
    {
        byte[] decompressed;
        try
        {
            if(value == null)
                return None.getInstance();

            decompressed = decodeGzipBase64(context, value);
        }
        catch(IOException | IllegalArgumentException e)
        {
            // Bad Base64 shows up as IllegalArgumentException and a broken gzip stream as
            // IOException; both yield None without logging.
            return None.getInstance();
        }

        try
        {
            // decodeGzipBase64 returns null when the decoded bytes are too short to hold a gzip
            // stream.
            if(decompressed == null)
                return None.getInstance();
            else
                return toOption(readResponseHeader(ByteBuffer.wrap(decompressed)));
        }
        catch(Exception e)
        {
            Logger.logException(context, "MessageMarshaller", "Failed to parse response", e);
            return None.getInstance();
        }
    }

    /**
     * Throws with the parameter's name, e.g. name "deviceId" gives "'deviceId' may not be null or
     * empty."; a whitespace-only string passes.
     */
    public static void requireNotNullOrEmpty(String probe, String name)
    {
        if(probe == null || "".equals(probe))
            throw new IllegalArgumentException("'"+name+"' may not be null or empty.");
    }

    /**
     * Returns the great-circle distance in metres between two points given in degrees, using the
     * haversine formula and the radius below. For example, two points one degree of latitude apart
     * on the same meridian give about 111,319 m.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        // a is the squared half-chord between the points on a unit sphere; 2·asin(√a) below turns
        // it into the central angle in radians.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // earth radius
        double r = 6378137;

        return 2 * Math.asin(Math.sqrt(a)) * r;
    }

    /**
     * Switches the given buffer to little-endian order in place and keeps a reference to it, not a
     * copy, so later reads through the PushMessage see the same bytes and byte order.
     */
    public static PushMessage readResponseHeader(ByteBuffer response)
    {
        PushMessage result = new PushMessage();

        response.order(ByteOrder.LITTLE_ENDIAN);

        // The absolute getInt reads four bytes at the current position without moving it, and the
        // offset is made absolute by adding that position; at position 0 with a leading int of 12,
        // result.position is 12.
        result.position = response.getInt(response.position()) + response.position();
        result.buffer = response;

        return result;
    }

    /**
     * For example, 36 km/h gives 10 m/s.
     */
    public static double kmhToMetersPerSecond(double kmh)
    {
        // km / h --> m / s
        return kmh / 3.6;
    }

    /**
     * Returns the notifications without the geotrigger flag first, followed by those with it.
     */
    public static List<CampaignNotification> partitionNotificationsByFlag(Collection<CampaignNotification> inputWhereItterationOrderIsMostRecentlyReceivedFirst)
    {
        // The two passes keep the received order inside each group: input [A flagged, B, C
        // flagged, D] gives [B, D, A, C].
        List<CampaignNotification> sortedByFlag = new ArrayList<CampaignNotification>();

        for(CampaignNotification notification: inputWhereItterationOrderIsMostRecentlyReceivedFirst)
            if(!notification.geotrigger)
                sortedByFlag.add(notification);
        for(CampaignNotification notification: inputWhereItterationOrderIsMostRecentlyReceivedFirst) {
            if(notification.geotrigger)
                sortedByFlag.add(notification);
        }

        return sortedByFlag;
    }

    /**
     * With no region centre this returns 0.0, the same value a device standing exactly on the
     * centre would get.
     */
    public static double distanceToNearestLocation(GeoPoint currentLocation, Option<GeoPoint> regionCentre)
    {
        if(regionCentre.isDefined())
            return haversineDistance(
                    currentLocation.latitude, currentLocation.longitude,
                    regionCentre.get().latitude, regionCentre.get().longitude);
        else
            return 0.0;
    }

    /**
     * Reads plotconfig.json from the app's assets into memory. It prefers Resources/, then www/,
     * then the assets root, choosing a folder by whether its listing contains that file name.
     */
    public static byte[] readPlotConfigBytes(Context context) throws IOException
    {
        AssetManager assetManager = context.getAssets();

        byte[] result;

        // AssetManager.open() reads from disk, so disk reads are allowed on this thread meanwhile
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try
        {
            String filePath;

            if(assetFolderContains(assetManager, "Resources"))
                filePath = "Resources/plotconfig.json";
            else if(assetFolderContains(assetManager, "www"))
                filePath = "www/plotconfig.json";
            else
                filePath = "plotconfig.json";

            // If no folder holds the file, opening the root path throws FileNotFoundException,
            // which loadConfiguration reports as a missing configuration.
            InputStream is = assetManager.open(filePath);

            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            try
            {
                byte[] buffer = new byte[512];
                // read returns -1 at the end of the stream; a read of zero bytes just loops again.
                for(int read = 0; (read = is.read(buffer)) >= 0;)
                    bytesOut.write(buffer, 0, read);
            }
            finally
            {
                // The asset stream is closed even when copying fails, and before the thread policy
                // is restored.
                is.close();
            }

            result = bytesOut.toByteArray();
        }
        finally
        {
            // Restored in finally so the relaxed disk-read policy never outlives this call, even
            // when the file is missing.
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return result;
    }

    /**
     * Matches the exact entry name plotconfig.json in the folder's listing; subfolders are not
     * searched.
     */
    public static boolean assetFolderContains(AssetManager assetManager, String folder) throws IOException
    {
        String[] filenames = assetManager.list(folder);

        for(String filename: filenames)
            if("plotconfig.json".equals(filename))
                return true;

        return false;
    }

    /**
     * Parses plotconfig.json into a PlotConfiguration; when the file is missing, unreadable or not
     * valid JSON, it logs under tag PLOT and returns null.
     */
    public static PlotConfiguration loadConfiguration(Context context)
    {
        try
        {
            byte[] buffer = readPlotConfigBytes(context);

            // The bytes are decoded as UTF-8 explicitly, so the result doesn't depend on the
            // device's default charset.
            JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
            return new PlotConfiguration(json);
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own warning instead of the generic read error.
            Log.w("PLOT",
                    "No configuration file found, please add a file named 'plotconfig.json' to your assets folder containing your configuration",
                    e);
            return null;
        }
        catch(IOException e)
        {
            Log.e("PLOT", "Failed to read configuration file", e);
            return null;
        }
        catch(JSONException e)
        {
            Log.e("PLOT", "Invalid JSON format in configuration file", e);
            return null;
        }
        finally
        {
            // On devices below Lollipop a garbage collection is requested after every attempt,
            // successful or not; any error from that request is ignored.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                try
                { Runtime.getRuntime().gc(); }
                catch(Throwable ignore) {}
        }
    }

    /**
     * Joins the items' toString values with commas and no spaces inside brackets, e.g. [1,2,3]; an
     * empty collection gives [] and null gives (null).
     */
    public static String collectionToString(Collection<?> items)
    {
        if(items == null)
            return "(null)";

        StringBuilder result = new StringBuilder();
        result.append('[');
        boolean isFirst = true;
        for(Object item : items)
        {
            if(isFirst)
                isFirst = false;
            else
                result.append(",");

            result.append(item);
        }
        result.append(']');

        return result.toString();
    }

    /**
     * Renders entries as {key: value, key: value} in the map's own iteration order; an empty map
     * gives {} and null gives (null).
     */
    public static String mapToString(Map<?, ?> items)
    {
        if(items == null)
            return "(null)";

        StringBuilder result = new StringBuilder();
        result.append('{');
        boolean isFirst = true;
        for(Map.Entry<?, ?> entry : items.entrySet())
        {
            if(isFirst)
                isFirst = false;
            else
                result.append(", ");

            result.append(entry.getKey());
            result.append(": ");
            result.append(entry.getValue());
        }
        result.append('}');

        return result.toString();
    }

    /**
     * Any exception while comparing, such as from a null context or a null package name, counts as
     * no match.
     */
    public static boolean isPackageName(Context context, String packageName)
    {
        try
        { return context.getPackageName().equals(packageName); }
        catch(Exception nullPointer)
        { return false; }
    }

    /**
     * True for the SDK's test app package and for both example app package names.
     */
    public static boolean isTestOrExampleApp(Context context)
    {
        boolean isTestApp = isPackageName(context, "com.calravik.retail.android.testapp");

        boolean isExampleApp = isPackageName(context, "com.calravik.retail.android.example")
                || isPackageName(context, "com.calravik.retail.android.example.dev");

        return isTestApp || isExampleApp;
    }

    /**
     * Counts receivers in this app for the action "<package>.plot.OpenNotification"; setPackage
     * limits the query to the app itself, so receivers in other apps are not counted.
     */
    public static int countOpenNotificationReceivers(Context context)
    {
        String openNotificationAction = qualifyWithPackageName(context, "plot.OpenNotification");

        Intent intent = new Intent(openNotificationAction);
        intent.setPackage(context.getPackageName());

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);

        return receivers.size();
    }

    /**
     * Zero and negative values become None: 5 gives Some(5) and 0 gives None.
     */
    public static Option<Integer> toPositiveOption(int value)
    {
        if(value > 0)
            return new Some<Integer>(value);
        else
            return None.getInstance();
    }

    public static <T> Option<T> toOption(T value)
    {
        if(value == null)
            return None.getInstance();

        return new Some<T>(value);
    }

    /**
     * The pattern ends in a numeric zone offset such as +0100, so parsed and printed timestamps
     * carry their zone.
     */
    public static SimpleDateFormat createTimestampFormat()
    {
        return createDateFormat("yyyy-MM-dd HH:mm:ss Z");
    }

    /**
     * Each call builds a new formatter, so callers never share one; Locale.US keeps digits and
     * month names fixed whatever the device language.
     */
    public static SimpleDateFormat createDateFormat(String pattern)
    {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** Looks up a drawable id in the app's resources first, then in the platform's. */
    public static int getDrawableResourceId(Context context, String name)
    {
        // App resource ids live in the nested class "<package>.R$drawable"; 0 means no field of
        // that name was read there.
        int appDrawableId = getStaticIntField(context, context.getPackageName() + ".R$drawable", name);
        if(appDrawableId != 0)
            return appDrawableId;

        // Returns 0 when neither the app nor the platform has a drawable by that name.
        return getStaticIntField(context, "android.R$drawable", name);
    }

    /** Reads a static int field by reflection, 0 when the class or field can't be read. */
    public static int getStaticIntField(Context context, String className, String fieldName)
    {
        try
        {
            // getInt(null) reads a static field; a missing class or field, an instance field or a
            // field that can't be read as an int all fall to the catch and give 0.
            return context.getClassLoader().loadClass(className).getField(fieldName).getInt(null);
        }
        catch(Exception e)
        {
            e.toString();
            return 0;
        }
    }

    /**
     * Parses a color string, falling back to a color resource of the app or of the platform
     * with that name, and finally to the default color.
     */
    public static int parseColor(Context context, String color, int defaultColor)
    {
        try
        {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a set of color
            // names; anything else throws IllegalArgumentException, and the string is then tried
            // as a resource name.
            return Color.parseColor(color);
        }
        catch(IllegalArgumentException e)
        {
            // The color string is used as a field name in "<package>.R$color", so "brand_red"
            // looks up R.color.brand_red.
            int appColorId = getStaticIntField(context, context.getPackageName() + ".R$color", color);
            if(appColorId != 0)
            {
                try
                {
                    Resources.Theme theme = context.getResources().newTheme();
                    // A failure reading the app color is swallowed, and the lookup goes on to the
                    // platform colors.
                    return context.getResources().getColor(appColorId, theme);
                }
                catch(Exception ignore) {}
            }

            // Platform colors are tried only when the app has no color of that name or reading it
            // failed.
            int systemColorId = getStaticIntField(context, "android.R$color", color);
            if(systemColorId != 0)
            {
                try
                {
                    Resources.Theme theme = context.getResources().newTheme();
                    return context.getResources().getColor(systemColorId, theme);
                }
                catch(Exception ignore)
                {
                    return defaultColor;
                }
            }

            return defaultColor;
        }
    }

    /**
     * For example, count 3 gives "?, ?, ?"; zero or a negative count gives an empty string.
     */
    public static String buildPlaceholders(int count)
    {
        StringBuilder result = new StringBuilder();
        for(int i = 0; i < count; i++)
        {
            if(i > 0)
                result.append(", ");
            result.append('?');
        }
        return result.toString();
    }

    /**
     * Reads a result object whose "success" boolean is required; errorMessage and errorCode are
     * optional and become None when absent. Any JSON error, including malformed text or a missing
     * success key, is rethrown as MarshallerException.
     */
    public static FlagKey parseResultJson(String value)
    {
        try
        {
            JSONObject json = new JSONObject(value);

            boolean success = json.getBoolean("success");
            Option<String> errorMessage = toOption(json.optString("errorMessage", null));
            Option<String> errorCode = toOption(json.optString("errorCode", null));

            return new FlagKey(success, errorMessage, errorCode);
        }
        catch (JSONException e)
        {
            throw new MarshallerException(e);
        }
    }

    /**
     * Unlike requireNonNull below, the message names the parameter, e.g. "'context' may not be
     * null."
     */
    public static void requireNotNullWithMessage(Object param, String name)
    {
        if(param == null)
            throw new NullPointerException("'"+name+"' may not be null.");
    }

    public static <T> T requireNonNull(T param)
    {
        return Objects.requireNonNull(param);
    }

    /**
     * An empty option prints "(undefined)"; a defined one prints its value's toString.
     */
    public static String optionToString(Option<?> option)
    {
        return option.isEmpty() ? "(undefined)" : option.get().toString();
    }

    /**
     * Both null and "" give None, so a defined result always holds at least one character.
     */
    public static Option<String> toNonEmptyOption(String value)
    {
        if(isNullOrEmpty(value))
            return None.getInstance();

        return new Some<String>(value);
    }

    /**
     * A null value prints as the text "null".
     */
    public static String nullSafeToString(Object value)
    {
        if(value != null)
            return value.toString();

        return "null";
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || "".equals(value);
    }

    /**
     * For example, package "com.example.app" and "plot.NewLocation" give
     * "com.example.app.plot.NewLocation".
     */
    public static String qualifyWithPackageName(Context context, String className)
    {
        return context.getPackageName() + '.' + className;
    }

    /**
     * Only the exception itself is tested against these four socket, DNS and TLS types and their
     * subclasses; wrapped causes are not inspected, and null gives false.
     */
    public static boolean isNetworkException(Throwable e)
    {
        if(e == null)
            return false;

        return
            e instanceof SocketException ||
            e instanceof SocketTimeoutException ||
            e instanceof UnknownHostException ||
            e instanceof SSLException;
    }

    /**
     * Decodes Base64 text and gunzips it into a byte array. It returns null when the decoded data
     * is four bytes or shorter, and gzip format errors propagate as IOException.
     */
    public static byte[] decodeGzipBase64(Context context, String value) throws IOException
    {
        // The DEFAULT flags select standard Base64 decoding.
        byte[] raw = Base64.decode(value, Base64.DEFAULT);
        if(raw.length <= 4)
            return null; // too small for gzip

        ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
        // The GZIPInputStream constructor already reads the gzip header, so a bad header throws
        // here, before the copy loop.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(raw));
        try
        {
            byte[] buffer = new byte[1024];
            for(int read = 0; (read = gzip.read(buffer)) != -1;)
                uncompressed.write(buffer, 0, read);
        }
        finally
        {
            // A close failure is logged rather than thrown, so bytes that were fully inflated are
            // still returned.
            try
            { gzip.close(); }
            catch(IOException e)
            { Logger.logException(context, "MessageMarshaller", "Failed to close stream", e); }
        }

        return uncompressed.toByteArray();
    }

    /**
     * Each Metadata becomes an object with localId, eventType, secondsAgo and extra, where extra
     * is a nested object built from the event's string map; array order follows the collection.
     */
    public static JSONArray eventsToJson(Collection<Metadata> events) throws JSONException
    {
        JSONArray result = new JSONArray();
        for(Metadata event : events)
        {
            JSONObject json = new JSONObject();
            json.put("localId", event.localId);
            json.put("eventType", event.eventType);
            json.put("secondsAgo", event.secondsAgo);
            json.put("extra", mapToJson(event.extra));
            result.put(json);
        }
        return result;
    }

    /**
     * Copies each entry into a flat JSON object; JSONObject.put replaces any value already under
     * that key.
     */
    public static JSONObject mapToJson(Map<String, String> map) throws JSONException
    {
        JSONObject result = new JSONObject();
        for(Map.Entry<String, String> entry : map.entrySet())
            result.put(entry.getKey(), entry.getValue());

        return result;
    }

    /**
     * Builds the JSON body of an update request. Device id, location, accuracy, events,
     * capabilities, loaded tiles and update conditions are always written, and the optional fields
     * below only when present. JSONException is wrapped in MarshallerException, which is unchecked
     * because the method declares no throws.
     */
    public static String marshalUpdateRequest(CampaignResponse request)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("deviceId", request.deviceId);

            GeoPoint location = request.location;
            JSONObject locationJson = new JSONObject();
            locationJson.put("latitude", location.latitude);
            locationJson.put("longitude", location.longitude);
            json.put("location", locationJson);

            json.put("accuracy", request.accuracy);
            json.put("events", eventsToJson(request.events));

            // Undefined options are left out entirely rather than written as null.
            if(request.beaconNotificationVersion.isDefined())
                json.put("beaconNotificationVersion", request.beaconNotificationVersion.get());
            if(request.advertisingId.isDefined())
                json.put("advertisingId", request.advertisingId.get());
            if(request.advertisingOptOut.isDefined())
                json.put("advertisingOptOut", request.advertisingOptOut.get());
            // An empty segmentation map is left out in the same way.
            if(!request.segmentationProperties.isEmpty())
                json.put("segmentationProperties", mapToJson(request.segmentationProperties));
            if(request.privateMode.isDefined())
                json.put("privateMode", request.privateMode.get());

            json.put("capabilities", new JSONArray(request.capabilities));

            // Each geohash entry becomes a tile object, with its name under "id" and its version.
            Collection<NamedTimestamp> loadedTiles = request.geohashes;
            JSONArray tilesJson = new JSONArray();
            for(NamedTimestamp tile : loadedTiles)
            {
                JSONObject tileJson = new JSONObject();
                tileJson.put("id", tile.name);
                tileJson.put("version", tile.version);
                tilesJson.put(tileJson);
            }
            json.put("loadedTiles", tilesJson);

            Settings conditions = request.updateConditions;
            JSONObject conditionsJson = new JSONObject();
            conditionsJson.put("unmeteredConnection", conditions.unmeteredConnection);
            conditionsJson.put("connectionType", conditions.connectionType);
            conditionsJson.put("charging", conditions.charging);
            conditionsJson.put("trigger", conditions.trigger);
            conditionsJson.put("batteryLevel", conditions.batteryLevel);
            conditionsJson.put("roaming", conditions.roaming);
            json.put("updateConditions", conditionsJson);
        }
        catch(JSONException e)
        {
            throw new MarshallerException(e);
        }
        return json.toString();
    }

    /** Keeps only the first notification for each key. */
    public static Set<CampaignNotification> uniqueByKey(Set<CampaignNotification> notifications)
    {
        // Keys are compared with equals and hashCode. The result is a HashSet, so which duplicate
        // counts as first follows the input set's iteration order.
        HashSet<Object> seenKeys = new HashSet<Object>();
        HashSet<CampaignNotification> result = new HashSet<CampaignNotification>();
        for(CampaignNotification notification : notifications)
            if(seenKeys.add(notification.getUniqueId()))
                result.add(notification);

        return result;
    }

    /**
     * Adds the notification to exactly one of the three collections. An exit trigger wins over
     * dwell time: triggerOnExit with dwellingMinutes 5 goes to flagged. Only dwellingMinutes above
     * zero without an exit trigger goes to delayed.
     */
    public static void partitionNotification(CampaignNotification notification,
            Collection<CampaignNotification> regular,
            Collection<CampaignNotification> flagged,
            Collection<CampaignNotification> delayed)
    {
        if(notification.triggerOnExit)
            flagged.add(notification);
        else if(notification.dwellingMinutes > 0)
            delayed.add(notification);
        else
            regular.add(notification);
    }

    public static NotificationsListener createNotificationsLoader(Context context, OperationTracker tracker)
    {
        // The operation is begun before the listener exists, so it is already counted as running
        // when the caller hands the listener on.
        tracker.begin("NotificationsLoaded");
        return new NotificationsLoadedListener(context, tracker);
    }

    /** Opens the notification's data as a URI, or launches the app when the data is empty. */
    public static void openNotificationData(Context context, FilterableNotification notification, Formatter settings)
    {
        // A null notification or null data does nothing; an empty string differs from null and
        // launches the app instead.
        if(notification == null || notification.getData() == null)
            return;

        try
        {
            String data = notification.getData();
            if("".equals(data))
            {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if(launchIntent != null)
                {
                    // NEW_TASK is required when starting an activity from a context that is not an
                    // activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
            else
            {
                Uri uri = Uri.parse(data);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Non-empty data is parsed as a URI and viewed through ActivityLauncher with the
                // given settings.
                new ActivityLauncher(context, settings).launch(intent);
            }
        }
        catch(Throwable e)
        {
            // Any Throwable, including failures to start an activity, is logged with the data
            // string and not rethrown.
            Logger.logException(context, "OpenUriAction", "Error opening URI: " + notification.getData(), e);
        }
    }

    /** Runs the handling of a broadcast on the database thread while holding a wake lock. */
    public static void handleBroadcastIntent(final String source, Context context, final Intent intent)
    {
        try
        {
            final PlotServices services = PlotServicesProvider.get(context);
            Lockable lockable = SharedInstance.getInstance(context);
            final String lockName = "Handler: " + intent.getAction();

            // The cast holds because SharedInstance only ever creates a WakeLockFactory.
            WakeLockFactory lockFactory = (WakeLockFactory) lockable;
            // The lock is taken on the calling thread before the work is queued, and it is named
            // after the intent action so end can release the same one.
            final OperationTracker tracker = lockFactory.newLock(lockName);

            NamedDatabaseWork work = new NamedDatabaseWork()
            {
                @Override
                public void execute()
                {
                    try
                    {
                        dispatchToIntentHandler(source, intent, services, tracker);
                    }
                    finally
                    {
                        // Ending the lock in finally releases it even when no handler is
                        // registered or the handler throws.
                        tracker.end(lockName);
                    }
                }

                @Override
                public String key()
                {
                    return "BroadcastHandlerEntryPoint: " + intent.getAction();
                }
            };

            // The work runs later on the database thread; this method returns right after queuing
            // it.
            PlotServicesProvider.registry.databaseThread.enqueue(work);
        }
        catch(Exception e)
        {
            // Setup failures, such as a failed lock or enqueue, are logged under the caller's
            // source tag and not rethrown.
            Logger.logException(context, source, "Failed to handle Intent", e);
        }
    }

    /**
     * Finds the IntentHandler registered for the intent's action and passes it the tracker; with
     * no handler registered, nothing happens. The tracker is not ended here; handleBroadcastIntent
     * ends it.
     */
    public static void dispatchToIntentHandler(String source, Intent intent, PlotServices services, OperationTracker tracker)
    {
        String action = intent.getAction();

        Option<IntentHandler> handler = toOption(PlotServicesProvider.registry.intentHandlers.get(action));
        if(handler.isEmpty())
        {
            intent.getAction();
        }
        else
        {
            intent.getAction();
            handler.get().getClass().getName();
            handler.get().handleIntent(intent, tracker);
        }
    }

    /**
     * Rebuilds the Event list carried in the intent's "events" extra and wraps it, together with
     * the log context, in an EventFilter.
     */
    public static EventFilter createEventFilter(Intent intent, Context context, Option<PlotContext> logContext)
    {
        Objects.requireNonNull(context, "context");

        // Set before the list is read, so the bundle unmarshals Event objects with the class
        // loader that defines Event.
        intent.setExtrasClassLoader(Event.class.getClassLoader());

        ArrayList<Event> events = new ArrayList<Event>();
        ArrayList<Parcelable> parcelables = intent.getParcelableArrayListExtra("events");
        // Each parcelable is cast to Event; any other type in the list throws ClassCastException.
        for(Parcelable parcelable : parcelables)
            events.add((Event) parcelable);

        // The count is logged first, then each event on its own line.
        Logger.log(context, logContext, "EventFilterUtil",
                String.format(Locale.US, "Received %d events for filter", events.size()));

        for(Event event : events)
            Logger.log(context, logContext, "EventFilterUtil", "%s", event.toString());

        return new EventFilter(context, events, logContext);
    }

    public static void sendNearestNotifications(List<CampaignNotification> nearestNotifications, Context context, OperationTracker tracker)
    {
        ArrayList<Parcelable> filterableNearestNotifications = new ArrayList<Parcelable>();

        for(CampaignNotification internalNotification: nearestNotifications)
        {
            // Each internal notification is wrapped with a null second argument and zeros for the
            // last two.
            FilterableNotification filterableNotification = FilterableNotification.FACTORY.create(internalNotification, null, 0, 0);
            filterableNearestNotifications.add(filterableNotification);
        }

        // No location is passed, so sendRefreshIntent puts the list under the "notifications"
        // extra.
        sendRefreshIntent("plot.NearestNotificationsLoaded",
                context,
                None.<Parcelable>getInstance(),
                new Some<ArrayList<Parcelable>>(filterableNearestNotifications),
                tracker);
    }

    /**
     * Builds an intent whose action is the package-qualified name, limited to this package, and
     * hands it to the receiver class that SystemInfo finds for the unqualified name. Callers pass
     * either a location or a notification list; a defined location wins, and the list is then
     * ignored.
     */
    public static void sendRefreshIntent(String intentName, Context context, Option<Parcelable> location, Option<ArrayList<Parcelable>> notifications, OperationTracker tracker)
    {
        // A null context makes the whole call do nothing.
        if(context == null)
            return;

        Intent intent = new Intent();

        String pkgName = context.getPackageName();

        intent.setAction(qualifyWithPackageName(context, intentName));
        intent.setPackage(pkgName);

        // When location is None, notifications must be defined, because get() is called on it.
        if(location.isDefined())
            intent.putExtra("location", location.get());
        else
            intent.putParcelableArrayListExtra("notifications", notifications.get());

        Logger.log(context, None.getInstance(), "NotificationRefreshNotifier", "Sending intent: %s", intent.getAction());

        instantiateAndPostReceiver(
                "NotificationRefreshNotifier",
                tracker,
                intent,
                SystemInfo.findSingleReceiver(intentName, None.getInstance(), context),
                context
        );
    }

    /**
     * Creates the receiver through its public no-argument constructor and posts a ReceiverRunnable
     * for it to the main looper. With no receiver class, nothing is sent and the tracker is left
     * untouched.
     */
    public static void instantiateAndPostReceiver(String source, OperationTracker tracker, Intent intent, Option<Class<?>> receiver, Context context)
    {
        if(receiver == null || receiver.isEmpty())
            return; //Nothing to send to.

        try
        {
            BroadcastReceiver targetInstance = (BroadcastReceiver)receiver.get().getConstructor().newInstance();

            Handler handler = new Handler(context.getMainLooper());

            // The tracker is begun before posting, so the operation is open before the runnable
            // can run on the main thread; a null tracker skips tracking.
            if(null != tracker)
                tracker.begin(source);

            handler.post(new ReceiverRunnable(targetInstance, context, intent, tracker, source));
        }
        catch(Exception e)
        {
            // When construction fails, the error is logged and the tracker is never begun, because
            // begin comes after the constructor call.
            Logger.logException(context, source, "Failed to construct BroadcastReceiver", e);
        }
    }

    /**
     * An empty option sends nothing. Otherwise the coordinates and accuracy are copied into a
     * platform Location with provider "PLOT" and sent as a plot.NewLocation refresh.
     */
    public static void sendNewLocation(Option<LocationWithAccuracy> loc, Context context, OperationTracker tracker)
    {
        if(loc.isDefined())
        {
            Location location = new Location("PLOT");

            location.setAccuracy(loc.get().accuracy);
            location.setLatitude(loc.get().latitude);
            location.setLongitude(loc.get().longitude);

            sendRefreshIntent("plot.NewLocation", context, new Some<Parcelable>(location), None.<ArrayList<Parcelable>>getInstance(), tracker);
        }
    }

    /**
     * Builds one HTML table row in which only the value is HTML-escaped; the name goes in as
     * given, and a null value leaves the cell empty. For "Count" and 3 the row holds
     * <th>Count:</th> and <td>3</td>.
     */
    public static String formatHtmlRow(String name, Object value)
    {
        String valueString = value == null ? "" : value.toString();

        return String.format(Locale.US,
                "<tr>\n" +
                "      <th>%1$s:</th>\n" +
                "      <td>%2$s</td>\n" +
                "    </tr>",
                name,
                Html.escapeHtml(valueString)
        );
    }
}
