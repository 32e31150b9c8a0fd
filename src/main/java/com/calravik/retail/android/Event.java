package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.bootstrap.PlotHelpers;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents an event that gets reported to Plot.
 *
 */
public final class Event implements Parcelable {
    public final String id;
    public final String type;
    public final Date time;

    public final Map<String, String> extra;

    /**
     * Creates a new Event with the input type.
     *
     * @param id the id of the event.
     * @param type the name of the event.
     * @param time the time when this event occurred.
     * @param extra the event data.
     */
    public Event(String id, String type, Date time, Map<String, String> extra) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.extra = extra;
    }

    /**
     * Creates a new Event with the input type.
     *
     * @param type the type of the event.
     * @param time the time when this event occurred.
     * @param extra the event data.
     */
    public Event(String type, Date time, Map<String, String> extra) {
        this(UUID.randomUUID().toString(), type, time, extra);
    }

    /**
     * Creates a new empty Event with the input type.
     *
     * @param type the type of the event.
     * @param time the time when this event occurred.
     */
    public Event(String type, Date time) {
        // Events without data get an immutable empty map rather than null, so equals, hashCode and
        // writeToParcel do not fail.
        this(UUID.randomUUID().toString(), type, time, Collections.<String, String>emptyMap());
    }

    /**
     * Gets the type of the event.
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the time which the action occurred.
     *
     * @return time
     */
    public Date getTime() {
        return time;
    }

    /**
     * Gets the identifier of this event.
     *
     * @return the identifier
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the extra key, values within the event.
     *
     * @return extra
     */
    public Map<String, String> getExtra() {
        return this.extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Event event = (Event) o;

        if (!extra.equals(event.extra)) {
            return false;
        }
        if (!id.equals(event.id)) {
            return false;
        }
        if (!time.equals(event.time)) {
            return false;
        }
        if (!type.equals(event.type)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = id.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + time.hashCode();
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", time=" + time +
                ", extra=" + extra +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel exactly: map size, key/value pairs, id, type,
        // then the formatted time.
        dest.writeInt(extra.size());
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(id);
        dest.writeString(type);
        // Time travels as a formatted string, so it is read back only to the precision of the
        // timestamp format.
        dest.writeString(PlotHelpers.createTimestampFormat().format(time));
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            Map<String, String> extra = new HashMap<String, String>();
            final int mapSize = source.readInt();

            for (int i = 0; i < mapSize; i++) {
                extra.put(source.readString(), source.readString());
            }

            final String id = source.readString();
            final String type = source.readString();
            Date time = null;

            // A time that fails to parse is logged and left null; the event is still created, but
            // equals, hashCode and writing it again will then throw.
            try {
                time = PlotHelpers.createTimestampFormat().parse(source.readString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return new Event(id, type, time, extra);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
