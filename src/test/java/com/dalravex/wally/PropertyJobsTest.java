package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.fragments.AccountFragment;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.fragments.DashboardFragment;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The property, contact and profile jobs, from the launcher through sign-in against the stand-in.
 */
public class PropertyJobsTest extends AppTest {

    @Test
    public void addingAPropertyFromSettingsShowsItOnTheDashboardAndInSettings() {
        openSettings();
        host.tap("Add a Place");
        host.current(PropertyActivity.class);
        host.await("the add form", () -> host.shows("ADD A PROPERTY"));
        host.type("Place name", "Cabin");
        host.type("City", "Aspen");
        host.type("State", "co");
        host.type("ZIP code", "81611");
        host.tap("Update");
        host.current(WallyActivity.class);
        assertEquals("Added property", ShadowToast.getTextOfLatestToast());
        host.await("the new place in settings and on the dashboard", () -> settingsShows("Cabin") && dashboardShows("Cabin"));
        JsonObject cabin = place("Cabin");
        assertEquals("CO", cabin.getAsJsonObject("fullAddress").get("state").getAsString());
    }

    @Test
    public void editingAPropertyFromItsSettingsRowSavesAndShowsTheChanges() {
        openSettings();
        host.tap(inSettings("Home"));
        host.current(PropertyActivity.class);
        host.await("the place", () -> host.shows("1 Main St"));
        host.tap("Edit");
        host.type("Home", "Beach House");
        host.type("1 Main St", "2 Shore Rd");
        host.tap("Update");
        host.await("the saved place", () -> "Property updated".equals(ShadowToast.getTextOfLatestToast()) && host.shows("Beach House") && host.shows("Edit"));
        assertEquals("2 Shore Rd", place("Beach House").getAsJsonObject("fullAddress").get("line1").getAsString());
        assertTrue(!host.find("Beach House").isEnabled());
        host.back();
        host.await("the new name in settings", () -> settingsShows("Beach House"));
    }

    @Test
    public void suspendingAndResumingAPropertysAlertsShowsAndHidesTheDashboardPanel() {
        openSettings();
        host.tap(inSettings("Home"));
        host.await("the place", () -> host.shows("[ ] Suspend alerts for this place"));
        host.tap("Suspend alerts for this place");
        host.await("the confirmation", () -> host.shows("Suspend Property Alerts"));
        host.tap("OK");
        host.await("the saved suspension", () -> place("Home").get("suspended").getAsBoolean());
        host.back();
        host.back();
        host.await("the suspended panel", () -> dashboardShows("Alerts are suspended"));
        host.tap("Alerts are suspended for this place. Tap to change.");
        host.current(PropertyActivity.class);
        host.await("the place", () -> host.shows("[x] Suspend alerts for this place"));
        host.tap("Suspend alerts for this place");
        host.await("the resumed alerts", () -> !place("Home").get("suspended").getAsBoolean());
        host.back();
        host.await("the panel gone", () -> !dashboardShows("Alerts are suspended") && dashboardShows("Water Heater"));
    }

    @Test
    public void deletingAPropertyRemovesItFromTheDashboardAndSettings() {
        StandIn.control("POST", "accounts", "{\"email\":\"two@wally.example\",\"password\":\"Password1\",\"places\":[\"Home\",\"Cabin\"]}");
        openSettings("two@wally.example");
        host.await("both places", () -> settingsShows("Cabin") && dashboardShows("Cabin"));
        host.tap(inSettings("Cabin"));
        host.current(PropertyActivity.class);
        host.await("the place", () -> host.shows("Delete Place") && host.shows("Cabin"));
        host.tap("Delete Place");
        host.await("the confirmation", () -> host.shows("Are you sure you want to permanently delete Cabin?"));
        host.tap("OK");
        host.current(WallyActivity.class);
        assertEquals("Deleted property", ShadowToast.getTextOfLatestToast());
        host.await("the place gone", () -> !settingsShows("Cabin") && !dashboardShows("Cabin") && settingsShows("Home"));
        assertEquals(null, place("Cabin"));
    }

    @Test
    public void turningTheHubAlarmOffInHubSettingsAndOnFromTheDashboard() {
        dashboard();
        host.tap("Hub Siren");
        host.current(HubSettingsActivity.class);
        assertTrue(host.shows("[x] Hub speaker"));
        host.tap("Hub speaker (sound on alarms)");
        host.await("the alarm off", () -> "Alarm disabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!place("Home").get("buzzerEnabled").getAsBoolean());
        host.back();
        CheckBox toggle = (CheckBox) host.current(WallyActivity.class).findViewById(R.id.selector_toggle_gateway_alarm);
        host.await("the dashboard following", () -> !toggle.isChecked());
        host.tap(toggle);
        host.await("the alarm on", () -> "Alarm enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(place("Home").get("buzzerEnabled").getAsBoolean());
        // reloading the row saved nothing; the account's filtering preference is not the buzzer's
        assertEquals(2, ShadowToast.shownToastCount());
        Account account = WallyApplication.getAccount();
        assertTrue(account == null || !account.getHysteresis());
    }

    @Test
    public void armingAndDisarmingAPropertyWithAContactSensorFromTheDashboard() {
        dashboard();
        host.await("the arm panel", () -> host.shows("Intruder alarm"));
        assertEquals("Disarmed", armStatus());
        host.tap("Intruder alarm");
        host.await("armed", () -> armStatus().equals("Armed") && "Arm enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(place("Home").get("armedEnabled").getAsBoolean());
        host.tap("Intruder alarm");
        host.await("disarmed", () -> armStatus().equals("Disarmed") && "Arm disabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!place("Home").get("armedEnabled").getAsBoolean());
    }

    // ---- helpers

    private String armStatus() {
        return ((TextView) host.current().findViewById(R.id.arm_status_value)).getText().toString();
    }

    private void dashboard() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
    }

    private void openSettings() {
        dashboard();
        openSettings(null);
    }

    private void openSettings(String email) {
        if (email != null) {
            signIn(email, DEMO_PASSWORD);
            host.await("the dashboard", () -> host.shows("DASHBOARD"));
        }
        // the drawer slides in as the screen is drawn, which Robolectric does not do by itself
        ((DrawerLayout) host.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.tap("Settings");
        host.await("the settings", () -> settingsShows("Contacts"));
    }

    /** The settings screen's view showing the text (it lies over the dashboard, which shows place names too). */
    private View inSettings(String text) {
        return in(AccountFragment.class, text);
    }

    private boolean settingsShows(String text) {
        return in(AccountFragment.class, text) != null;
    }

    private boolean dashboardShows(String text) {
        return in(DashboardFragment.class, text) != null;
    }

    private View in(Class<?> type, String text) {
        if (host.current() instanceof WallyActivity) {
            for (Fragment f : ((WallyActivity) host.current()).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    return find(f.getView(), text);
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JsonObject place(String label) {
        for (com.google.gson.JsonElement p : StandIn.state().getAsJsonArray("places")) {
            if (label.equals(p.getAsJsonObject().get("label").getAsString())) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }
}
