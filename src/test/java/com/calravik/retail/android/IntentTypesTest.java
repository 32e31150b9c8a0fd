/*
 * Checks that the app-facing types survive a trip inside an Intent. Each value goes into an intent
 * as a parcelable list extra, the intent is written to a Parcel and read back as a new intent, and
 * the copy is compared with the original. The test builds one campaign notification, derives a
 * notification and a geotrigger from it, and builds the sent types and an event directly.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.CampaignNotification;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.util.None;
import com.calravik.retail.android.internal.util.Some;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The app-facing types travel to the app's receivers in intents.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentTypesTest {

    /**
     * The double cast lets each caller choose the element type; a wrong type argument would only
     * fail later, where an element is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> travel(String key, ArrayList<? extends android.os.Parcelable> values) {
        Intent intent = new Intent("plot.Test");
        intent.putParcelableArrayListExtra(key, values);
        Parcel parcel = Parcel.obtain();
        // Writing the whole intent, not just the list, puts the values through the same path an
        // intent to a receiver takes.
        intent.writeToParcel(parcel, 0);
        // Reading must start at position 0; without the rewind the read would begin where the
        // write ended.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are read with the test's class loader, so the library's Parcelable classes
        // can be found when the list is unpacked.
        received.setExtrasClassLoader(IntentTypesTest.class.getClassLoader());
        return (ArrayList<T>) (ArrayList<?>) received.getParcelableArrayListExtra(key);
    }

    @Test
    public void appFacingTypesSurviveAnIntent() throws Exception {
        Map<String, String> properties = Collections.singletonMap("shelf", "12");
        // The same properties map fills both property slots, so each later assertion can compare
        // against it.
        CampaignNotification campaign = new CampaignNotification("dam;dam", new Some<>("dam"), new Some<>(new GeoPoint(52.3731, 4.8926)),
                None.<Integer>getInstance(), None.<Integer>getInstance(), "Welcome to {{region_id}}", Collections.emptyList(),
                "https://example.org", "Dam", new Some<>(100), false, 0, Collections.emptyList(), false, true, false, false,
                Collections.<String>emptyList(), Collections.<SegmentationProperty>emptyList(), 3,
                None.<String>getInstance(), None.<Integer>getInstance(), properties, properties, false);

        // The message is changed after creation, so the check covers the changed value, not the
        // campaign's template text.
        FilterableNotification notification = FilterableNotification.FACTORY.create(campaign, "match-1", 0, 0);
        notification.setMessage("Changed by the filter");
        FilterableNotification notificationBack = IntentTypesTest.<FilterableNotification>travel("notifications",
                new ArrayList<>(List.of(notification))).get(0);
        assertEquals(notification, notificationBack);
        assertEquals("Changed by the filter", notificationBack.getMessage());
        assertEquals(properties, notificationBack.getCustomRegionFields());
        // The 100 comes from the Some(100) given to the campaign.
        assertEquals(100, notificationBack.getMatchRange());

        Geotrigger geotrigger = Geotrigger.FACTORY.create(campaign, "match-2");
        Geotrigger geotriggerBack = IntentTypesTest.<Geotrigger>travel("geotriggers", new ArrayList<>(List.of(geotrigger))).get(0);
        assertEquals(geotrigger, geotriggerBack);
        assertEquals(geotrigger.getName(), geotriggerBack.getName());
        assertEquals(properties, geotriggerBack.getTriggerProperties());

        SentNotification sent = new SentNotification("dam", "dam", "match-1", "Welcome", "data", 52.3731, 4.8926, 100,
                "default", "geofence", "enter", 0, properties, 1000L, -1L, properties);
        SentNotification sentBack = IntentTypesTest.<SentNotification>travel("value", new ArrayList<>(List.of(sent))).get(0);
        assertEquals("Welcome", sentBack.getMessage());
        // A date opened of -1 must come back unchanged.
        assertEquals(-1L, sentBack.getDateOpened());
        assertEquals(properties, sentBack.getMatchPayload());

        SentGeotrigger sentGeotrigger = new SentGeotrigger("dam", "dam", "match-2", "Dam", "data", 52.3731, 4.8926, 100,
                "geofence", "dwelling", properties, 5, 1000L, 2000L, properties);
        SentGeotrigger sentGeotriggerBack = IntentTypesTest.<SentGeotrigger>travel("value",
                new ArrayList<>(List.of(sentGeotrigger))).get(0);
        assertEquals(5, sentGeotriggerBack.getDwellingMinutes());
        assertEquals(2000L, sentGeotriggerBack.getDateOpened());
        assertEquals(properties, sentGeotriggerBack.getTriggerProperties());

        // Times travel to the second.
        Event event = new Event("notification_sent", new Date(1700000000000L), properties);
        // The date has no millisecond part (1700000000000 ms is a whole number of seconds), so the
        // event read back can equal the original.
        assertEquals(event, IntentTypesTest.<Event>travel("events", new ArrayList<>(List.of(event))).get(0));
    }
}
