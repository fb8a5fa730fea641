/*
 * Robolectric tests for linking a thermostat account to the demo place, viewing a thermostat, and
 * unlinking from one property and from the whole account. Server data is set through
 * StandIn.control before sign-in and read back with StandIn.state() after the flows. The
 * thermostat screen's page is identified by the WebView's last loaded address. Web events are fed
 * to its client as the page would send them. scrolledShows() scrolls the dashboard before looking,
 * because the thermostat row and the link button sit at opposite ends.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.dalravex.wally.testing.StandIn;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The Nest jobs: link, view a thermostat, unlink from a property and from the account. */
public class NestJobsTest extends AppTest {
    private static final String PLACE = "place-demo";
    /**
     * One thermostat named "Hallway" for the demo account and place. It is posted both before
     * sign-in and when the link completes.
     */
    private static final String HALLWAY = "{\"email\":\"" + DEMO_EMAIL + "\",\"placeId\":\"" + PLACE
            + "\",\"thermostats\":[{\"name\":\"Hallway\",\"ambient_temperature_c\":21.5,\"humidity\":40}]}";

    private void dashboardWithThermostat() {
        // The thermostat is set before sign-in so the first dashboard load already has its row.
        StandIn.control("POST", "nest", HALLWAY);
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the thermostat row", () -> host.shows("Hallway"));
    }

    private String webPage() {
        WebView web = host.current().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Scrolls the dashboard to its last (or first) row, as a user would, and looks for the words. */
    private boolean scrolledShows(boolean down, String words) {
        RecyclerView list = host.current().findViewById(R.id.fragment_property_recycler_view);
        // With no list, no adapter or no rows, nothing is scrolled and only the current screen's
        // text is checked.
        if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            list.scrollToPosition(down ? list.getAdapter().getItemCount() - 1 : 0);
            host.follow();
        }
        return host.shows(words);
    }

    @Test
    public void linkNestToAProperty() {
        // The place is enabled for linking but not yet linked, so the dashboard shows the link
        // button.
        StandIn.control("POST", "places/" + PLACE, "{\"nestEnabled\":true}");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the Works with Nest button", () -> scrolledShows(true, "Works with Nest"));

        host.tap("Works with Nest: link your Nest thermostats");
        host.current(NestActivity.class);
        // The address doubles as the assertion message, so a failure shows it.
        assertTrue(webPage(), webPage().contains("#/nest/") && webPage().endsWith("/account/" + PLACE));

        // the web page links the account with Nest, then hands back its dismiss event
        StandIn.control("POST", "nest", HALLWAY);
        WebView web = host.current().findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://dismissScreen#{}");
        host.current(WallyActivity.class);
        host.await("the linked thermostat", () -> scrolledShows(false, "Hallway"));
        // Once linked, the link button must be gone from the list's end.
        assertFalse(scrolledShows(true, "Works with Nest"));
    }

    @Test
    public void viewANestThermostat() {
        dashboardWithThermostat();
        // device_id is read back from the server data because HALLWAY does not set it.
        String device = StandIn.state().getAsJsonArray("thermostats").get(0).getAsJsonObject().get("device_id").getAsString();

        host.tap("Hallway");
        host.current(NestActivity.class);
        assertTrue(webPage(), webPage().endsWith("/dashboard/" + PLACE + "?thermostatId=" + device));
        assertTrue(host.shows("NEST"));
    }

    @Test
    public void aMailLinkOnTheNestPageIsLeftToTheWebView() {
        dashboardWithThermostat();
        host.tap("Hallway");
        WebView web = host.current(NestActivity.class).findViewById(R.id.webView);
        // A mail address is not claimed by the client: it returns false and the WebView keeps it.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@wally.example"));
    }

    @Test
    public void theNestPageReloadsOnAPlaceChangeAfterAScreenOverItClosed() {
        dashboardWithThermostat();
        host.tap("Hallway");
        WebView web = host.current(NestActivity.class).findViewById(R.id.webView);
        // A screen is opened over the thermostat page and closed with back before the bus event,
        // so the page must still react after regaining focus: exactly one reload.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native://loadNewScreen#{\"url\": \"https://mobile.webapp.example/mobile.html#/help\"}");
        host.current(HybridActivity.class);
        host.back();
        host.current(NestActivity.class);
        BusProvider.getInstance().post(new Event(EventType.PLACE_CHANGED, PLACE));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void unlinkNestFromAProperty() {
        dashboardWithThermostat();

        host.find("Hallway");
        // A long press on the thermostat row opens the menu that holds "Unlink".
        host.current().findViewById(R.id.item_nest_front).performLongClick();
        host.tap("Unlink");
        host.await("the confirmation", () -> host.shows("Unlink Nest from this property?"));
        host.tap("Yes");
        host.await("the thermostat to leave the dashboard", () -> !host.shows("Hallway"));

        JsonObject state = StandIn.state();
        assertEquals(0, state.getAsJsonArray("thermostats").size());
        // Unlinking must empty the thermostats and clear the place's nestStructureId.
        assertTrue(state.getAsJsonArray("places").get(0).getAsJsonObject().get("nestStructureId").isJsonNull());
    }

    @Test
    public void unlinkNestFromTheAccount() {
        dashboardWithThermostat();
        DrawerLayout drawer = host.current().findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so no frame drawing is needed before tapping its
        // item.
        drawer.openDrawer(GravityCompat.START, false);
        host.follow();
        host.tap("Settings");
        host.await("the Nest row", () -> host.shows("Linked Accounts"));

        host.tap("Nest");
        host.current(NestSettingsActivity.class);
        host.await("the linked account", () -> host.shows("Your account is linked to a Nest account."));
        host.tap("Unlink Nest Account");
        host.await("the confirmation", () -> host.shows("Wally will no longer work with Nest."));
        host.tap("Yes");
        host.await("the unlinked account", () -> host.shows("Your account is not linked to a Nest account."));

        assertFalse(host.shows("Unlink Nest Account"));
        // Unlinking the account must clear its stored token.
        assertTrue(StandIn.state().getAsJsonArray("accounts").get(0).getAsJsonObject().get("nestToken").isJsonNull());
    }
}
