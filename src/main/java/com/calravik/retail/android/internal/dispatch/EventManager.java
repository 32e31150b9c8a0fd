package com.calravik.retail.android.internal.dispatch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.OperationTracker;
import com.calravik.retail.android.internal.bootstrap.PlotHelpers;
import com.calravik.retail.android.internal.api.DeviceInfo;
import com.calravik.retail.android.internal.api.Filter;
import com.calravik.retail.android.internal.api.Formatter;
import com.calravik.retail.android.internal.database.EventStore;
import com.calravik.retail.android.internal.database.BaseStore;
import com.calravik.retail.android.internal.database.SettingsRepository;
import com.calravik.retail.android.internal.model.LocationWithAccuracy;
import com.calravik.retail.android.internal.model.PlotContext;
import com.calravik.retail.android.internal.platform.SystemInfo;
import com.calravik.retail.android.internal.support.Lockable;
import com.calravik.retail.android.internal.support.WakeLockFactory;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Option;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/** Stores events, passing them to the configured filter service first if there is one. */
public class EventManager implements IntentHandler {

    /**
     * Resolved lazily on the first dispatch; null means not yet looked up, while an empty Option
     * means there is no filter receiver and events are stored directly.
     */
    public Option<Class<?>> filterService;

    public final Context context;
    public final Filter eventStore;
    public final DeviceInfo deviceInfo;
    public final Lockable wakeLockFactory;
    public final Formatter preferences;

    public EventManager(Context context, Filter eventStore, DeviceInfo deviceInfo, Lockable wakeLockFactory, Formatter preferences) {
        this.context = context;
        this.eventStore = eventStore;
        this.deviceInfo = deviceInfo;
        this.wakeLockFactory = wakeLockFactory;
        this.preferences = preferences;
    }

    /**
     * Add an event with the given type and extra parameters.
     * @param type event type
     * @param time time of occurrence
     * @param extra extra parameters associated with this event (may be empty).
     */
    public void addEvent(String type, Date time, Map<String, String> extra) {
        Event event = new Event(type, time, extra);
        dispatchEvent(event, None.<PlotContext>getInstance());
    }

    /**
     * Reads all stored events from the local database.
     * @return events
     */
    public Set<Event> getAllEvents() {
        // The eventStore, wakeLockFactory, deviceInfo and preferences fields are cast to concrete
        // types here and below, so the injected instances must be of those types or a
        // ClassCastException follows.
        EventStore eventStore = (EventStore) this.eventStore;
        // Stored dates must match this pattern exactly, millisecond part included, or parsing
        // throws and the whole read fails.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        Cursor cursor = eventStore.dbHelper.getDatabase()
                .query("events", new String[]{"id", "type", "date", "extra"}, null, null, null, null, null);
        Set<Event> events;
        try {
            // An empty table returns an immutable empty set, so callers must not add to the
            // result.
            if (!cursor.moveToFirst()) {
                return Collections.emptySet();
            }
            events = new HashSet<>();
            while (!cursor.isAfterLast()) {
                // A null extra column yields an empty map rather than null.
                Map<String, String> extra = !cursor.isNull(3) ? BaseStore.parseJsonMap(cursor.getString(3))
                        : new HashMap<String, String>();
                events.add(new Event(cursor.getString(0), cursor.getString(1), format.parse(cursor.getString(2)), extra));
                cursor.moveToNext();
            }
        } catch (JSONException e) {
            // One bad row aborts the whole read; the cursor is still closed by the finally block.
            throw new RuntimeException("Marshalling error", e);
        } catch (ParseException e) {
            throw new RuntimeException("Unable to parse date", e);
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Add an event with the given type and extra parameters, and associate it with a PlotContext.
     * @param type event type
     * @param time time of occurrence
     * @param extra extra parameters associated with this event (may be empty).
     * @param context the PlotContext that should be associated with this event.
     */
    public void addEventWithContext(String type, Date time, Map<String, String> extra, Option<PlotContext> context) {
        // This writes into the caller's map, so the map passed in must be mutable when a context
        // is defined.
        if (context.isDefined()) {
            extra.put("context_id", context.get().uuid.toString());
            extra.put("trigger", context.get().triggerType.name);
        }

        Event event = new Event(type, time, extra);
        dispatchEvent(event, context);
    }

    public final void storeEvent(Event event) {
        // Storing is on unless the setting is explicitly false.
        final Boolean storeEvents = ((SettingsRepository) preferences).getBoolean("PLOT_STORE_EVENTS").getOrElse(Boolean.TRUE);
        if (!storeEvents) {
            // With storing disabled the event is dropped; these calls keep their results nowhere
            // and change no state here.
            event.getType();
            PlotHelpers.mapToString(event.getExtra());
            return;
        }
        ((EventStore) eventStore).insertEvent(event);
    }

    /* Passes the event to the configured filter, if any. Stores the event if not.  */
	public final void dispatchEvent (Event event, Option<PlotContext> context) {
		// The lookup runs once per manager; later calls reuse the cached result, even if it is
		// empty.
		if (filterService == null) {
			filterService = SystemInfo.findSingleReceiver("plot.FilterEvents", context, ((SystemInfo) deviceInfo).context);
		}
		
		if (filterService.isDefined()) {
			Class<?> service = filterService.get();
            OperationTracker tracker = ((WakeLockFactory) wakeLockFactory).newLock("BasicEventService");
            PlotHelpers.qualifyWithPackageName(this.context, "plot.FilterEvents");
			Intent intent = new Intent(this.context, service);
			intent.setAction(PlotHelpers.qualifyWithPackageName(this.context, "plot.FilterEvents"));
			intent.putParcelableArrayListExtra("events", new ArrayList<Event>(Collections.singletonList(event)));
            // The tracker from newLock is assumed to be a WakeLockFactory.WakeLockHolder so its id
            // can travel in the intent.
            WakeLockFactory.WakeLockHolder lock = (WakeLockFactory.WakeLockHolder) tracker;
            intent.putExtra("lockIndex", lock.id);

            Option<Class<?>> receiver = SystemInfo.findSingleReceiver("plot.FilterEvents", context, ((SystemInfo) this.deviceInfo).context);
            PlotHelpers.instantiateAndPostReceiver("BasicEventService", tracker, intent, receiver, this.context);
            // Released after posting, balancing the lock taken above, so the receiver is expected
            // to take its own hold through the passed lock index.
            lock.end("BasicEventService");
		} else {
			storeEvent(event);
		}
	}

    /**
     * With no location the event still records an empty location value and no accuracy key.
     */
    public void logLocationAcquired(Date time, Option<LocationWithAccuracy> location, Option<PlotContext> context) {
        Map<String, String> map = new HashMap<>(2);
        if (location.isEmpty()) {
            map.put("location", "");
        } else {
            LocationWithAccuracy l = location.get();
            map.put("location", l.latitude + "," + l.longitude);
            map.put("accuracy", l.accuracy + "");
        }

        Event event = new Event("location_acquired", time, map);
        dispatchEvent(event, context);
    }

    /**
     * Deletes the given events from the local database.
     */
    public void deleteEvents(Collection<Event> events) {
        SQLiteDatabase database = ((EventStore) eventStore).dbHelper.getDatabase();
        int size = events.size();
        String[] ids = new String[size];
        int i = 0;
        for (Event event : events) {
            ids[i++] = event.getId();
        }
        StringBuilder placeholders = new StringBuilder();
        // One placeholder per id, for example three events give "?, ?, ?".
        for (int j = 0; j < size; j++) {
            if (j > 0) {
                placeholders.append(", ");
            }
            placeholders.append('?');
        }
        database.delete("events", "id IN (" + placeholders.toString() + ")", ids);
    }

    /**
     * Keys gain a "payload_" prefix, so "a" becomes "payload_a"; an existing key with that name is
     * overwritten.
     */
    public void addPayload(Map<String, String> backingMap, Map<String, String> payload) {
        for (Map.Entry<String, String> entry : payload.entrySet()) {
            backingMap.put("payload_" + entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("plot.StoreEvents");
    }

    @Override
    public void handleIntent(Intent intent, OperationTracker tracker) {
        // Only this action is handled; the events extra must be present or the iterator call
        // fails.
        if (intent.getAction().equals("plot.StoreEvents")) {
            Iterator iter = intent.getParcelableArrayListExtra("events").iterator();
            while (iter.hasNext()) {
                storeEvent((Event) iter.next());
            }
        }
    }
}
