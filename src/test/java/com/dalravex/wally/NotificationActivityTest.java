/*
 * Robolectric unit tests that build NotificationActivity from an intent holding a PushNotification
 * extra. They check which alert text and buttons each notification type shows, where the second
 * button leads, and which types finish the screen on their own. open gives every notification the
 * same alert, sensor id and place id, so the type and url are the only things that vary.
 * secondButtonOpensTheSensor taps the second button, checks the started intent and returns its
 * change_location flag.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dalravex.wally.model.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * setup() runs the activity through create, start and resume before any view is read. The
     * place id p1 set here is the value secondButtonOpensTheSensor later expects to see on the
     * started intent.
     */
    private static NotificationActivity open(String type, String url) {
        PushNotification push = new PushNotification();
        push.setType(type);
        push.setAlert("Something happened");
        push.setSnid("S1");
        push.setPlaceId("p1");
        push.setUrl(url);
        Intent intent = new Intent().putExtra("notification", push);
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    private static Button button(NotificationActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Taps the second button; answers whether it opened the sensor screen to change the location. */
    private static boolean secondButtonOpensTheSensor(NotificationActivity activity) {
        button(activity, R.id.fragment_notification_button_two).performClick();
        // Robolectric records the intent the activity asked to start instead of launching it. If
        // the tap started nothing, next is null and the next line throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SensorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("place_id"));
        assertTrue(activity.isFinishing());
        return next.getBooleanExtra("change_location", false);
    }

    @Test
    public void theAlertsButtonsFollowTheType() {
        NotificationActivity sensor = open("sensor_temperature_high", null);
        assertEquals("Something happened", ((android.widget.TextView) sensor.findViewById(R.id.fragment_notification_textview_alert)).getText().toString());
        assertEquals("Dismiss", button(sensor, R.id.fragment_notification_button_one).getText().toString());
        assertEquals("Details", button(sensor, R.id.fragment_notification_button_two).getText().toString());
        // For a sensor type, Details opens the sensor screen with change_location false. The link
        // type below sets it true.
        assertFalse(secondButtonOpensTheSensor(sensor));

        NotificationActivity link = open("link", null);
        assertEquals("Change Location", button(link, R.id.fragment_notification_button_two).getText().toString());
        assertTrue(secondButtonOpensTheSensor(link));

        NotificationActivity other = open("account_notice", null);
        assertEquals("OK", button(other, R.id.fragment_notification_button_one).getText().toString());
        assertEquals(View.GONE, button(other, R.id.fragment_notification_button_two).getVisibility());
        button(other, R.id.fragment_notification_button_one).performClick();
        assertTrue(other.isFinishing());

        // These types, and a null type, are expected to leave the activity finishing right after
        // setup, with no screen to act on.
        assertTrue(open("contact_sensor_conn", null).isFinishing());
        assertTrue(open("motion_detected", null).isFinishing());
        assertTrue(open(null, null).isFinishing());
    }

    @Test
    public void aPromoShowsItsPageOnlyForAWebAddress() {
        NotificationActivity promo = open("promo", "https://vendor.example/offer");
        WebView page = promo.findViewById(R.id.webView);
        assertEquals("https://vendor.example/offer", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, promo.findViewById(R.id.fragment_notification_textview_alert).getVisibility());
        promo.findViewById(R.id.dismissIcon).performClick();
        assertTrue(promo.isFinishing());

        // An upper-case type with a file URL is expected to load no page at all.
        NotificationActivity other = open("PROMO", "file:///sdcard/offer.html");
        assertNull(shadowOf((WebView) other.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
