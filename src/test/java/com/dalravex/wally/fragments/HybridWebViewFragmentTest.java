package com.dalravex.wally.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalravex.wally.HybridActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyActivity;
import com.dalravex.wally.testing.AppTest;

import org.junit.Test;

public class HybridWebViewFragmentTest extends AppTest {

    /**
     * A native event without its JSON, one nobody handles, or a place control for another place
     * opens nothing; an address of another scheme is left to the web view.
     */
    @Test
    public void malformedUnknownOrOtherPlacesEventsOpenNothing() {
        WebView page = eventsPage();
        WallyActivity wally = host.current(WallyActivity.class);
        WebViewClient client = shadowOf(page).getWebViewClient();

        for (String event : new String[]{"loadNewScreen#not json", "showSuspendPlaceControl#not json",
                "showSuspendPlaceControl#{\"placeId\": \"place-other\"}", "somethingNew#{}"}) {
            assertTrue(event, client.shouldOverrideUrlLoading(page, "native://" + event));
            host.follow();
            assertEquals(event, wally, host.current());
        }
        assertFalse(client.shouldOverrideUrlLoading(page, "mailto:help@wally.example"));
        assertTrue(host.outside.isEmpty());
    }

    /** An outside page that a link led to drives nothing: no screen opens, none is dismissed, no event is posted. */
    @Test
    public void anOutsidePagesNativeRequestsDoNothing() {
        WebView page = eventsPage();
        WallyActivity wally = host.current(WallyActivity.class);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.retailer.example/starter-kit"));

        for (String event : new String[]{"loadNewScreen#{\"url\": \"https://www.retailer.example/\"}",
                "dismissScreen#{}", "showSuspendPlaceControl#{\"placeId\": \"place-demo\"}"}) {
            assertTrue(event, client.shouldOverrideUrlLoading(page, "native://" + event));
            host.follow();
            assertEquals(event, wally, host.current());
            assertTrue(event, host.shows("[web https://www.retailer.example/starter-kit]"));
        }
    }

    /** A screen that the web app opened keeps its page and title when the system recreates it. */
    @Test
    public void aWebAppScreenKeepsItsPageWhenRecreated() {
        WebView page = eventsPage();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "native://loadNewScreen#{\"url\": \"https://mobile.webapp.example/mobile.html#/help\", \"title\": \"Help\"}");
        host.current(HybridActivity.class);
        host.recreate();
        assertTrue(host.shows("HELP"));
        assertTrue(host.shows("[web https://mobile.webapp.example/mobile.html#/help]"));
    }

    /** Signs in and opens the events page with the toolbar's badge. */
    private WebView eventsPage() {
        WallyActivity wally = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the demo place's sensors", () -> host.shows("Water Heater"));
        host.tap("Events"); // the toolbar's badge
        host.await("the events page", () -> host.shows("#/activities/"));
        return wally.findViewById(R.id.webView);
    }
}
