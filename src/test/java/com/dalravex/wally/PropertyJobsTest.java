/*
 * End-to-end tests built on AppTest. They sign in against the StandIn backend, drive the property,
 * contact and profile screens through host by tapping and typing visible text, and then check both
 * the screens and StandIn.state(). StandIn.control reshapes backend data before a job starts, for
 * example adding a second account or clearing a place's flag. The helpers at the end build on each
 * other: dashboard signs in, openSettings opens the Settings screen from the drawer, and
 * openContacts and openProfile go one screen further. in and the shows helpers search the visible
 * views of one WallyActivity fragment, while place, contact and account return the first matching
 * backend record.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.fragments.AccountFragment;
import com.dalravex.wally.fragments.DashboardFragment;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.dalravex.wally.util.PreferenceUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // The state is typed in lower case; the last assertion expects the saved place to hold it
        // upper-cased.
        host.type("State", "co");
        host.type("ZIP code", "81611");
        host.tap("Update");
        host.current(WallyActivity.class);
        assertEquals("Added property", ShadowToast.getTextOfLatestToast());
        // Place names appear in both settings and the dashboard, so each fragment is searched on
        // its own. await keeps polling until both show the new name.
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
        // The first argument names a field by the text it shows now: its hint on an empty form,
        // its current value on a filled one.
        host.type("Home", "Beach House");
        host.type("1 Main St", "2 Shore Rd");
        host.tap("Update");
        host.await("the saved place", () -> "Property updated".equals(ShadowToast.getTextOfLatestToast()) && host.shows("Beach House") && host.shows("Edit"));
        assertEquals("2 Shore Rd", place("Beach House").getAsJsonObject("fullAddress").get("line1").getAsString());
        // A disabled name field after saving shows the form has returned to read-only mode.
        assertTrue(!host.find("Beach House").isEnabled());
        host.back();
        host.await("the new name in settings", () -> settingsShows("Beach House"));
    }

    @Test
    public void suspendingAndResumingAPropertysAlertsShowsAndHidesTheDashboardPanel() {
        openSettings();
        host.tap(inSettings("Home"));
        // Waiting for the box to be enabled as well as unchecked keeps the tap below from landing
        // before the place has loaded.
        host.await("the place", () -> suspendBox().isEnabled() && !suspendBox().isChecked());
        host.tap("Suspend alerts for this place");
        host.await("the confirmation", () -> host.shows("Suspend Property Alerts"));
        host.tap("OK");
        // The box ends up checked only after OK in the confirmation. The backend flag is then read
        // to prove the change was saved, not just drawn.
        host.await("the saved suspension", () -> suspendBox().isEnabled() && suspendBox().isChecked());
        assertTrue(place("Home").get("suspended").getAsBoolean());
        host.back();
        drawer("Dashboard");
        host.await("the suspended panel", () -> dashboardShows("Alerts are suspended"));
        // The panel is tapped by its full text; dashboardShows matched its opening words because
        // find compares with contains.
        host.tap("Alerts are suspended for this place. Tap to change.");
        host.current(PropertyActivity.class);
        host.await("the place", () -> suspendBox().isEnabled() && suspendBox().isChecked());
        host.tap("Suspend alerts for this place");
        host.await("the resumed alerts", () -> suspendBox().isEnabled() && !suspendBox().isChecked());
        assertTrue(!place("Home").get("suspended").getAsBoolean());
        host.back();
        // Also requiring Water Heater shows the panel is gone from a loaded dashboard, not from an
        // empty one.
        host.await("the panel gone", () -> !dashboardShows("Alerts are suspended") && dashboardShows("Water Heater"));
    }

    @Test
    @Config(qualifiers = "h1600dp") // the whole dashboard, its contact sensor's row included
    public void aPlaceWithoutItsSuspendedFlagShowsItsContactSensorAndItsScreen() {
        // Posting a null suspended flag leaves the place without a value. The dashboard and the
        // property screen are expected to treat that as not suspended: arm panel, contact sensor
        // and an unchecked box.
        StandIn.control("POST", "places/place-demo", "{\"suspended\": null}");
        dashboard();
        host.await("the arm panel and the contact sensor", () -> host.shows("Intruder alarm") && host.shows("Door"));
        // A null email skips signing in, since dashboard() above has already signed in.
        openSettings(null);
        host.tap(inSettings("Home"));
        host.current(PropertyActivity.class);
        host.await("the place", () -> suspendBox().isEnabled() && !suspendBox().isChecked());
        host.tap("Suspend alerts for this place");
        host.await("the confirmation", () -> host.shows("Suspend Property Alerts"));
    }

    @Test
    public void deletingAPropertyRemovesItFromTheDashboardAndSettings() {
        // A second account with two places is set up because the property screen offers no Delete
        // Place when the account has just one place, as the cancel test checks.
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
        // place returns null when no record has the label, so null here means the backend no
        // longer holds the place.
        assertEquals(null, place("Cabin"));
    }

    @Test
    public void turningTheHubAlarmOffInHubSettingsAndOnFromTheDashboard() {
        dashboard();
        // The toast count is taken before the two toggles so the final assertion can prove exactly
        // two toasts appeared, one per change.
        int toasts = ShadowToast.shownToastCount();
        host.tap("Hub Siren");
        host.current(HubSettingsActivity.class);
        assertTrue(host.shows("[x] Hub speaker"));
        host.tap("Hub speaker (sound on alarms)");
        host.await("the alarm off", () -> "Alarm disabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!place("Home").get("buzzerEnabled").getAsBoolean());
        host.back();
        // The dashboard toggle is polled after going back, since it takes the new state once the
        // dashboard refreshes.
        host.await("the dashboard following", () -> !alarmToggle().isChecked());
        host.tap(alarmToggle());
        host.await("the alarm on", () -> "Alarm enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(place("Home").get("buzzerEnabled").getAsBoolean());
        // reloading the row saved nothing; the account the app holds (which the profile shows)
        // keeps its own filtering preference
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(!WallyApplication.getAvailableAccount().getHysteresis());
    }

    @Test
    public void armingAndDisarmingAPropertyWithAContactSensorFromTheDashboard() {
        dashboard();
        host.await("the arm panel", () -> host.shows("Intruder alarm"));
        assertEquals("Disarmed", armStatus());
        host.tap("Intruder alarm");
        // The label and the toast are awaited together, so neither an old toast nor a stale label
        // can end the wait alone.
        host.await("armed", () -> armStatus().equals("Armed") && "Arm enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(place("Home").get("armedEnabled").getAsBoolean());
        host.tap("Intruder alarm");
        host.await("disarmed", () -> armStatus().equals("Disarmed") && "Arm disabled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!place("Home").get("armedEnabled").getAsBoolean());
    }

    @Test
    public void seeingAPropertysContactsFromSettings() {
        openSettings();
        host.tap(inSettings("Demo User(Primary)"));
        host.current(ContactsActivity.class);
        // The newline-separated text matches a single list row: name, email, and the formatted
        // text-alert number.
        host.await("the contacts", () -> host.shows("Demo User\ndemo@wally.example\n(555) 555-0100 (text)"));
        assertTrue(host.shows("CONTACTS") && host.shows("Primary") && host.shows("Add Contact"));
    }

    @Test
    public void addingMyselfAndAnEmergencyContactToAPlaceWithoutContacts() {
        StandIn.control("POST", "accounts", "{\"email\":\"sam@wally.example\",\"password\":\"Password1\",\"fullName\":\"Sam Lee\",\"places\":[\"Flat\"]}");
        openSettings("sam@wally.example");
        // The account's only place has no contacts, so its settings row reads None, and that text
        // is what gets tapped.
        host.tap(inSettings("None"));
        host.current(ContactsActivity.class);
        host.await("the empty list", () -> host.shows("Add a contact to Flat to begin receiving text or email alerts."));
        host.tap("Add Myself");
        // Add Myself prefills the name and email from the account, leaving only the phone to type.
        host.await("the form", () -> host.shows("ADD CONTACT") && host.shows("Sam Lee") && host.shows("sam@wally.example"));
        host.type("Phone for text messages", "555 555 0123");
        host.tap("Update");
        host.await("the new contact", () -> host.shows("Sam Lee\nsam@wally.example\n(555) 555-0123 (text)"));
        host.tap("Add Contact");
        host.tap("Emergency contact");
        host.type("Full name", "Kim Park");
        host.type("Phone for text messages", "5555550124");
        host.type("Phone for voice calls", "5555550125");
        host.tap("Update");
        host.await("the emergency contact", () -> host.shows("Kim Park\n(555) 555-0124 (text)\n(555) 555-0125 (voice)") && host.shows("Emergency"));
        JsonObject kim = contact("Kim Park");
        // The emergency contact was given no email, and its saved targets must have no email key
        // at all.
        assertTrue(!kim.getAsJsonObject("targets").has("email"));
    }

    @Test
    public void editingAContactSavesTheFormattedNumbers() {
        openContacts();
        host.tap("Edit");
        host.await("the form", () -> host.shows("EDIT CONTACT"));
        // A dotted number and a +1 number are both expected to be stored in the same parenthesised
        // form checked below, with sms holding the text number and tel the voice number.
        host.type("(555) 555-0100", "555.555.0199");
        host.type("Phone for voice calls", "+1 555 555 0198");
        host.tap("Update");
        host.await("the list", () -> host.shows("(555) 555-0199 (text)\n(555) 555-0198 (voice)"));
        JsonObject targets = contact("Demo User").getAsJsonObject("targets");
        assertEquals("(555) 555-0199", targets.get("sms").getAsString());
        assertEquals("(555) 555-0198", targets.get("tel").getAsString());
        // The email target was not edited and must survive the save unchanged.
        assertEquals("demo@wally.example", targets.get("email").getAsString());
    }

    @Test
    public void deletingAContactLeavesThePlaceWithoutAndTheDashboardAsksForOne() {
        openContacts();
        host.tap("Edit");
        host.tap("Delete Contact");
        host.await("the confirmation", () -> host.shows("This contact will be permanently deleted."));
        host.tap("Confirm");
        host.await("the empty list", () -> host.shows("Add a contact to Home"));
        // A null result means no backend contact keeps that name.
        assertEquals(null, contact("Demo User"));
        host.back();
        drawer("Dashboard");
        host.await("the dashboard's contacts panel", () -> dashboardShows("Your contacts need attention"));
        host.tap("Your contacts need attention. Tap to review who gets alerts for this place.");
        host.current(ContactsActivity.class);
        host.await("the empty list", () -> host.shows("Add Myself"));
    }

    @Test
    public void editingTheProfileSavesNamePhoneAndAddress() {
        openProfile();
        host.tap("Edit");
        host.type("Demo User", "Dana Demo");
        host.type("(555) 555-0100", "5555550111");
        host.type("1 Main St", "9 Elm St");
        host.type("IL", "wi");
        host.type("62701", "53703");
        host.tap("Update");
        // equals compares the whole toast, so the trailing period must match.
        host.await("the saved profile", () -> "Account updated.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject me = account();
        assertEquals("Dana Demo", me.get("fullName").getAsString());
        assertEquals("(555) 555-0111", me.get("phone").getAsString());
        assertEquals("9 Elm St", me.getAsJsonObject("fullAddress").get("line1").getAsString());
        assertEquals("WI", me.getAsJsonObject("fullAddress").get("state").getAsString());
        // The new phone is shown formatted, and the disabled name field shows the form has left
        // edit mode.
        assertTrue(host.shows("(555) 555-0111") && !host.find("Dana Demo").isEnabled());
    }

    @Test
    public void choosingCelsiusAndFilteringInTheProfileChangesTheDashboardReadings() {
        openProfile();
        host.tap("Show temperatures in Celsius");
        host.tap("Filter out small temperature and humidity swings");
        host.await("the saved preferences", () -> host.find("Show temperatures in Celsius").isEnabled()
                && host.find("Filter out small temperature and humidity swings").isEnabled());
        // Both preferences are read back from the backend account: tempUnit as C and hysteresis as
        // true.
        assertTrue("C".equals(account().get("tempUnit").getAsString()) && account().get("hysteresis").getAsBoolean());
        host.back();
        drawer("Dashboard");
        // the tiles take the unit with their next reading
        StandIn.control("POST", "sensors/S1001", "{\"signalStrength\": 3}");
        host.await("the readings in Celsius", () -> dashboardShows("20°C / 45%"));
    }

    @Test
    public void changingThePasswordLetsTheNewOneSignIn() {
        openProfile();
        host.tap("Change Password");
        host.await("the form", () -> host.shows("CHANGE PASSWORD"));
        host.type("Current password", DEMO_PASSWORD);
        host.type("New password", "Password2");
        host.type("Confirm new password", "Password2");
        host.tap("Update");
        host.await("the new password in use", () -> "Password updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Password2", account().get("password").getAsString());
        assertPasswordNotReadable("Password2");
        assertTrue(host.shows("PROFILE") && host.shows("Change Password"));
    }

    // ---- the rules and error paths these jobs rest on

    @Test
    public void thePropertyFormRefusesAMissingNameABadStateOrZipAndATakenName() {
        openSettings();
        host.tap("Add a Place");
        host.await("the add form", () -> host.shows("ADD A PROPERTY"));
        // Empty-form errors appear at once as toasts, so they are asserted without await, unlike
        // server refusals.
        host.tap("Update");
        assertEquals("Please enter a property name", ShadowToast.getTextOfLatestToast());
        host.type("Place name", "home");
        host.type("State", "xyz");
        host.type("ZIP code", "abc");
        // Update was not tapped here, so the bad state is refused while the form is still being
        // filled in.
        assertEquals("Please enter a valid TWO letter state/province code", ShadowToast.getTextOfLatestToast());
        // The field now shows XYZ, so the typed state was upper-cased, and that text is what
        // locates it.
        host.type("XYZ", "on");
        host.tap("Update");
        assertEquals("Please enter a valid zip/postal code", ShadowToast.getTextOfLatestToast());
        // This postal code passes the form's checks, leaving only the server's check. The
        // lower-case name is expected to clash with the existing Home.
        host.type("ABC", "k1a 0b1");
        host.tap("Update");
        host.await("the server's refusal", () -> "Place with given name already exists.".equals(ShadowToast.getTextOfLatestToast()));
        // The refused add leaves one place on the backend, and the form stays open and editable
        // for another try.
        assertEquals(1, StandIn.state().getAsJsonArray("places").size());
        assertTrue(host.current() instanceof PropertyActivity && host.find("home").isEnabled());
    }

    @Test
    public void cancellingTheSuspendConfirmationKeepsAlertsOnAndTheOnlyPlaceOffersNoDelete() {
        openSettings();
        host.tap(inSettings("Home"));
        host.await("the place", () -> suspendBox().isEnabled() && !suspendBox().isChecked());
        // With this account's single place, no delete option is offered.
        assertTrue(!host.shows("Delete Place"));
        host.tap("Suspend alerts for this place");
        host.tap("Cancel");
        // Cancel leaves the box as it was, so it is checked straight away without await.
        assertTrue(suspendBox().isEnabled() && !suspendBox().isChecked());
        assertTrue(!place("Home").get("suspended").getAsBoolean());
    }

    @Test
    public void theContactFormChecksNameEmailAndBothPhonesAndTheServerRefusesATakenName() {
        openContacts();
        host.tap("Add Contact");
        host.await("the form", () -> host.shows("ADD CONTACT"));
        // Each step fixes one field and taps Update again, so the expected messages follow the
        // order in which the form checks its fields.
        refused("Name is required");
        host.type("Full name", "Demo User");
        host.type("Email", "demo at example");
        refused("Invalid Email Address");
        host.type("demo at example", "demo2@wally.example");
        host.type("Phone for text messages", "555 0100");
        refused("Invalid Phone Number");
        host.type("555 0100", "555 555 01000");
        // Eleven digits fail differently from seven, with a message naming text alerts.
        refused("Invalid Phone Number for text alerts");
        host.type("555 555 01000", "5555550100");
        host.type("Phone for voice calls", "555 0101");
        refused("Invalid Phone Number for voice alerts");
        // Clearing the voice phone leaves every field valid, so the request reaches the server,
        // which refuses the duplicate name.
        host.type("555 0101", "");
        refused("A contact with that name already exists.");
        assertEquals(1, StandIn.state().getAsJsonArray("contacts").size());
    }

    @Test
    public void theProfileFormChecksNameStateZipAndPhone() {
        openProfile();
        host.tap("Edit");
        // The emptied field now shows its hint, Full name, which is how it is found below.
        host.type("Demo User", "");
        host.tap("Update");
        assertEquals("Please enter your full name", ShadowToast.getTextOfLatestToast());
        host.type("Full name", "Dana Demo");
        host.type("IL", "illinois");
        host.tap("Update");
        assertEquals("Please enter a valid TWO letter state/province code", ShadowToast.getTextOfLatestToast());
        host.type("ILLINOIS", "IL");
        host.type("62701", "6270");
        host.tap("Update");
        assertEquals("Please enter a valid zip/postal code", ShadowToast.getTextOfLatestToast());
        host.type("6270", "62701");
        host.type("(555) 555-0100", "555-0100");
        host.tap("Update");
        // A seven-digit phone passes the form, so only the server refuses it, which is why this
        // step is awaited.
        host.await("the server's refusal", () -> "Please enter a valid 10 digit phone number".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Demo User", account().get("fullName").getAsString());
        // After the refusal nothing is saved, and the form stays editable.
        assertTrue(host.find("Dana Demo").isEnabled());
    }

    @Test
    public void changingThePasswordChecksEachFieldAndTheOldPassword() {
        openProfile();
        host.tap("Change Password");
        host.await("the form", () -> host.shows("CHANGE PASSWORD"));
        refused("Please enter your old password");
        host.type("Current password", "Password0");
        refused("Please enter your new password");
        host.type("New password", "short");
        refused("Password must contain at least 8 characters.");
        host.type("short", "Password2");
        refused("Please retype your new password.");
        host.type("Confirm new password", "Password3");
        // Every field is filled but the current password is wrong, which only the server can tell.
        refused("Please enter correct old password");
        host.type("Password0", DEMO_PASSWORD);
        // The mismatch between new and confirmed password is reported after the old password
        // passes.
        refused("Please try retyping your new password.");
        assertEquals(DEMO_PASSWORD, account().get("password").getAsString());
    }

    @Test
    public void leavingThePasswordFormBeforeItsSignInKeepsTheNewSessionForTheNextStart() {
        openProfile();
        host.tap("Change Password");
        host.await("the form", () -> host.shows("CHANGE PASSWORD"));
        // The token held before the change; it must be non-null because equals is called on it
        // later.
        String token = PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "token", null);
        host.type("Current password", DEMO_PASSWORD);
        host.type("New password", "Password2");
        host.type("Confirm new password", "Password2");
        host.tap("Update");
        host.back(); // before the answers come
        // The stored token must change even though the form is gone, showing the new session is
        // saved after the screen is left.
        host.await("the new session stored", () -> !token.equals(PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "token", null)));
        host.finishAll();
        // A fresh launch is expected to land on WallyActivity directly, using the stored session
        // without a new sign-in.
        host.launch();
        host.current(WallyActivity.class);
    }

    @Test
    public void aDeleteFailingAfterLeavingIsDroppedAndAPlaceThatFailsToLoadOffersNoDelete() throws Exception {
        StandIn.control("POST", "accounts", "{\"email\":\"two@wally.example\",\"password\":\"Password1\",\"places\":[\"Home\",\"Cabin\"]}");
        openSettings("two@wally.example");
        host.await("both places", () -> settingsShows("Cabin"));
        host.tap(inSettings("Cabin"));
        host.await("the place", () -> host.shows("Cabin") && host.find("Delete Place").isEnabled());
        host.tap("Delete Place");
        // another phone of the account deletes the place meanwhile
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://api.backend.example/v2/places/" + place("Cabin").get("id").getAsString()).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Bearer " + PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "token", null));
        // A 200 confirms the backend removed the place before the app sends its own delete.
        assertEquals(200, c.getResponseCode());
        host.find("OK").performClick(); // the user leaves before the delete fails
        host.back();
        host.current(WallyActivity.class);
        // Lets time pass so the app's failing delete comes back after its screen was left.
        host.run(500);
        // Cabin is still listed because the failed delete was dropped, and opening it now makes
        // the place's load fail.
        host.tap(inSettings("Cabin"));
        host.current(PropertyActivity.class);
        // The progress bar disappearing marks the end of the failed load.
        host.await("the load given up", () -> host.current().findViewById(R.id.progressbar_loading).getVisibility() == View.GONE);
        assertTrue(!host.find("Delete Place").isEnabled());
    }

    @Test
    public void offlineTheProfileStopsLoadingAndSaysSo() {
        openSettings();
        ReflectionHelpers.setStaticField(WallyApplication.class, "accountLoadedTime", 0L); // the account held is older than 15 s
        // With no active network the app sees itself offline when the profile loads.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.tap(inSettings("My Profile"));
        host.current(ProfileActivity.class);
        host.await("the failure", () -> "Failed to load account.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, host.current().findViewById(R.id.progressbar_loading).getVisibility());
        // No account was loaded, so the preference boxes stay disabled.
        assertTrue(!host.find("Show temperatures in Celsius").isEnabled());
    }

    // ---- helpers

    /** Taps Update and waits for the app's dialog with the given words, then closes it. */
    private void refused(String words) {
        // The current screen must have an Update button, and the dialog that follows must have an
        // OK button.
        host.tap("Update");
        host.await(words, () -> host.texts().contains(words));
        host.tap("OK");
    }

    private CheckBox suspendBox() {
        return (CheckBox) host.find("Suspend alerts for this place");
    }

    private CheckBox alarmToggle() {
        return (CheckBox) host.current(WallyActivity.class).findViewById(R.id.selector_toggle_gateway_alarm);
    }

    private String armStatus() {
        return ((TextView) host.current().findViewById(R.id.arm_status_value)).getText().toString();
    }

    private void dashboard() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // Water Heater is a demo dashboard tile; once it shows, the place has loaded.
        host.await("the dashboard", () -> host.shows("Water Heater"));
    }

    private void openSettings() {
        dashboard();
        openSettings(null);
    }

    private void openSettings(String email) {
        if (email != null) {
            signIn(email, DEMO_PASSWORD);
            // Another account need not have the demo tile, so the DASHBOARD title is awaited
            // instead.
            host.await("the dashboard", () -> host.shows("DASHBOARD"));
        }
        drawer("Settings");
        host.await("the settings", () -> settingsShows("Contacts"));
    }

    /** Picks a screen from the navigation drawer. */
    private void drawer(String item) {
        // the drawer slides in and out as the screen is drawn, which Robolectric does not do by itself
        DrawerLayout drawer = (DrawerLayout) host.current(WallyActivity.class).findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so its items are on screen at once.
        drawer.openDrawer(GravityCompat.START, false);
        host.tap(item);
        drawer.closeDrawer(GravityCompat.START, false);
        host.follow();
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
        // On any other screen this returns null, so settingsShows and dashboardShows report false
        // while another activity is in front.
        if (host.current() instanceof WallyActivity) {
            for (Fragment f : ((WallyActivity) host.current()).getSupportFragmentManager().getFragments()) {
                // The first fragment of the type that has a view is searched; fragments without
                // views are passed over.
                if (type.isInstance(f) && f.getView() != null) {
                    return find(f.getView(), text);
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // Hidden or gone subtrees are skipped whole, so text inside a hidden panel does not count
        // as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contains matches part of the text, and buttons and checkboxes are TextViews too.
        // Searching Cabin returns the first visible match, depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // For a view that is not a ViewGroup the condition fails at once, so the loop runs zero
        // times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void openContacts() {
        openSettings();
        host.tap(inSettings("Demo User(Primary)"));
        host.current(ContactsActivity.class);
        host.await("the contacts", () -> host.shows("Edit"));
    }

    private void openProfile() {
        openSettings();
        host.tap(inSettings("My Profile"));
        host.current(ProfileActivity.class);
        host.await("the profile", () -> host.shows("demo@wally.example"));
    }

    private static JsonObject account() {
        return first("accounts", "email", DEMO_EMAIL);
    }

    private static JsonObject contact(String name) {
        return first("contacts", "name", name);
    }

    private static JsonObject place(String label) {
        return first("places", "label", label);
    }

    private static JsonObject first(String list, String key, String value) {
        for (com.google.gson.JsonElement e : StandIn.state().getAsJsonArray(list)) {
            // Every record in the list must have the key; get would return null and getAsString
            // would throw.
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // null when no record matches, which the deletion tests assert directly.
        return null;
    }
}
