/*
 * Drives the signed-in demo account through the sensor and device screens, and checks both what is
 * shown and what StandIn's state holds afterwards. Each test starts from dashboard(), open() or
 * edit(). These build on one another: sign in, then the dashboard, then the sensor screen, then
 * its location and alert settings. Each step waits for its screen before the next one runs.
 * StandIn.control posts a change to a sensor before or during a test, and item() reads the stored
 * lists back, so a test can assert that a tap reached the store. network() switches mobile data
 * off and on for the failure cases.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalravex.wally.fragments.RangeSeekBar;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.dalravex.wally.views.DashboardSensorView;
import com.dalravex.wally.views.MotionSensorView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The sensor and device jobs: a place's sensors and devices, from the dashboard of the
 * demo account. A tall screen shows the whole dashboard list.
 */
@Config(qualifiers = "h1600dp")
public class SensorJobsTest extends AppTest {

    /**
     * findViewById returns the first match in the hierarchy, so this tap hits the dishwasher row's
     * delete icon only while that row holds the first such icon. The test then checks that the row
     * is gone, that the toast appeared and that the loc-5 entry was removed.
     */
    @Test
    public void deletingAPlannedLocationRemovesItsRow() {
        dashboard("Dishwasher Main Floor Kitchen");
        host.tap(view(R.id.delete_location_image_view));
        host.await("the row gone", () -> !host.shows("Dishwasher Main Floor Kitchen"));
        assertTrue(ShadowToast.showedToast("Location deleted."));
        assertTrue(item("locations", "id", "loc-5") == null);
    }

    @Test
    public void aSensorTileShowsReadingsInTheAccountsUnitAndItsCharts() {
        open("Water Heater");
        host.await("the readings", () -> host.shows("69°F")); // 20.5 °C
        assertTrue(host.shows("45.0%"));
        assertTrue(host.shows("Lower Level"));
        // Each chart is a web view whose text reads "[web URL]". Only the start of the address and
        // the ending metric path are fixed, so the part in between may vary.
        assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("[web https://mobile.webapp.example/") && t.endsWith("/sensor/S1001/temp]")));
        assertTrue(host.texts().stream().anyMatch(t -> t.endsWith("/sensor/S1001/rh]")));
        host.recreate(); // a rotation: one sensor screen stands
        // Exactly one child in the container after the recreate; a second child would mean the
        // sensor fragment was added again.
        assertEquals(1, ((ViewGroup) view(R.id.container)).getChildCount());
    }

    @Test
    public void leavingASensorDuringItsPullToRefreshEndsTheRefreshPoll() {
        open("Water Heater");
        host.await("the readings", () -> host.shows("69°F"));
        // The fragment is captured while SensorActivity is still current, because after back it
        // can no longer be reached through the activity.
        Object screen = host.current(SensorActivity.class).getSupportFragmentManager().findFragmentById(R.id.container);
        // The refresh listener is read from the layout's private mListener field and invoked
        // directly, which is the call a pull gesture makes.
        SwipeRefreshLayout pull = host.current().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        host.back();
        host.current(WallyActivity.class);
        host.run(3000);
        // The fragment's own handler and its refreshing Runnable are read by reflection. No queued
        // refreshing callback after leaving means the poll ended along with the screen.
        Handler handler = ReflectionHelpers.getField(screen, "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(screen, "refreshing")));
    }

    @Test
    public void acknowledgingALeakAlarmClosesItAndClearsTheDashboardCount() {
        // The leak is raised before sign-in, so the dashboard's first load already has an open
        // alarm and shows its count badge.
        StandIn.control("POST", "sensors/S1001/leak", "{\"leak\":true}");
        dashboard("Water Heater");
        host.await("the alarm count", () -> view(R.id.badge_textView).isShown());
        host.tap("Water Heater");
        host.await("the alarm and its banner", () -> host.shows("Water Detected") && host.shows("This sensor has an open alarm"));
        host.tap("This sensor has an open alarm. Tap to acknowledge it.");
        assertTrue(host.shows("Will you investigate this water leak?"));
        host.tap("Yes");
        host.await("the banner gone", () -> !host.shows("This sensor has an open alarm"));
        // The acknowledgement is checked in StandIn's activities list: the S1001 entry's open flag
        // must now be false.
        assertFalse(item("activities", "snid", "S1001").get("open").getAsBoolean());
        host.back();
        host.current(WallyActivity.class);
        // After returning to the dashboard, the count badge must hide as well, not only the
        // sensor's banner.
        host.await("the alarm count gone", () -> !view(R.id.badge_textView).isShown());
    }

    @Test
    public void aContactSensorsHistoryListsItsOpeningsAndClosings() {
        // Switching S1002 on and then off records one opening and one closing for the history to
        // list.
        StandIn.control("POST", "sensors/S1002", "{\"on\":true}");
        StandIn.control("POST", "sensors/S1002", "{\"on\":false}");
        open("Door");
        host.await("the open/close section", () -> host.shows("View All Activity"));
        host.tap("View All Activity");
        host.await("the history", () -> host.shows("OPEN/CLOSE HISTORY") && host.shows("Opened"));
        assertTrue(host.texts().contains("Closed"));
        host.back();
        // Back from the history returns to the sensor's details rather than to the dashboard.
        host.await("the sensor again", () -> host.shows("SENSOR DETAILS"));
    }

    @Test
    public void changingASensorsLocationSavesItAndOffersItsAlerts() {
        edit("Water Heater");
        host.choose(R.id.placementSpinner, "Refrigerator");
        host.choose(R.id.roomsSpinner, "Kitchen");
        host.menu(R.id.action_location_next);
        // The install screen names the sensor by its unchanged floor plus the new appliance. The
        // stored loc-1 entry must carry both the new appliance and the new room.
        host.await("the install screen", () -> host.shows("Lower Level Refrigerator") && host.shows("Manage Alerts"));
        JsonObject loc = item("locations", "id", "loc-1");
        assertEquals("Refrigerator", loc.get("appliance").getAsString());
        assertEquals("Kitchen", loc.get("room").getAsString());

        // the alert settings from the sensor preferences screen: the new placement's default limits
        host.tap("Manage Alerts");
        host.await("the alert settings", () -> host.shows("SET ALERTS") && host.shows("Default"));
        host.run(1000);
        // Default here applies the refrigerator placement's limits, 0 to 7 for TEMP. These differ
        // from the 4 to 60 that the water heater placement restores in
        // settingTemperatureLimitsWithTheRangeBarAndTheDefaults.
        host.tap("Default");
        host.await("the saved limits", () -> ShadowToast.showedToast("Thresholds saved."));
        JsonObject temp = item("sensors", "snid", "S1001").getAsJsonObject("thresholds").getAsJsonObject("TEMP");
        assertEquals(0.0, temp.get("min").getAsDouble(), 0);
        assertEquals(7.0, temp.get("max").getAsDouble(), 0);
    }

    @Test
    public void alertSettingsWhoseSensorCannotBeFetchedSaveNothingAndSayWhy() {
        edit("Water Heater");
        host.choose(R.id.placementSpinner, "Refrigerator");
        host.menu(R.id.action_location_next);
        host.await("the install screen", () -> host.shows("Manage Alerts"));
        // The connection goes off only after the install screen is up, so it is the alert
        // settings' fetch of the sensor that fails.
        network(false);
        host.tap("Manage Alerts");
        host.await("the no-connection message", () -> host.shows("No Internet Connection"));
        host.tap("OK");
        // This drag, made after the failed fetch, is the change that must not be saved, even once
        // the connection returns.
        drag(seekBar(R.id.alert_settings_temperetaure), 60, 30);
        network(true);
        host.run(1000);
        assertFalse(ShadowToast.showedToast("Thresholds saved."));
    }

    /** LocationFragment: a sensor placed at "Other" opens without asking for a name. */
    @Test
    public void aSensorPlacedAtOtherOpensWithoutTheNameDialog() {
        edit("Water Heater");
        // All three spinners are set to Other, and each of these choices may open an Enter a name
        // dialog.
        for (int spinner : new int[]{R.id.placementSpinner, R.id.roomsSpinner, R.id.floorsSpinner}) {
            host.choose(spinner, "Other");
        }
        // Taps Save until no Enter a name dialog remains, however many the three choices opened.
        while (host.shows("Enter a name")) {
            host.tap("Save"); // keeping "Other"
        }
        host.menu(R.id.action_location_next);
        host.await("the install screen", () -> host.shows("Manage Alerts"));
        host.back();
        host.await("the sensor at Other", () -> host.shows("Other") && host.shows("Edit Location"));
        host.tap("Edit Location");
        host.await("the settings", () -> host.shows("Remove Sensor"));
        // The reopened settings get 1500 ms to settle and must not ask again for a name for a
        // sensor already placed at Other.
        host.run(1500);
        assertFalse(host.shows("Enter a name"));
    }

    @Test
    public void anUnchangedOrTakenLocationIsRefusedWithTheAppsMessage() {
        edit("Water Heater");
        // Next with nothing changed is refused. The toast is asserted without a wait, so it must
        // appear during the menu tap itself.
        host.menu(R.id.action_location_next);
        assertTrue(ShadowToast.showedToast("Location unchanged."));
        // This placement is one the toast reports as already held by a sensor. The refusal must
        // leave loc-1 at its Water Heater appliance.
        host.choose(R.id.placementSpinner, "Door");
        host.choose(R.id.roomsSpinner, "Entry");
        host.choose(R.id.floorsSpinner, "Main Floor");
        host.menu(R.id.action_location_next);
        host.await("the refusal", () -> ShadowToast.showedToast("A sensor is already assigned to this location. Please try again."));
        assertEquals("Water Heater", item("locations", "id", "loc-1").get("appliance").getAsString());
    }

    @Test
    public void suspendingAndResumingOneSensorsAlerts() {
        edit("Water Heater");
        host.tap("Suspend alerts for this sensor");
        // Suspending asks for confirmation with OK; the later resume tap confirms nothing.
        host.tap("OK");
        host.await("the saved preference", () -> ShadowToast.showedToast("Alert preference saved."));
        assertTrue(item("sensors", "snid", "S1001").get("suspended").getAsBoolean());
        // reset clears the first toast, so the next wait can only pass on a second save.
        ShadowToast.reset();
        host.tap("Suspend alerts for this sensor");
        host.await("the saved preference", () -> ShadowToast.showedToast("Alert preference saved."));
        assertFalse(item("sensors", "snid", "S1001").get("suspended").getAsBoolean());
    }

    @Test
    public void aSuspendThatFailsShowsTheSavedValueAndCanBeTriedAgain() {
        edit("Water Heater");
        network(false);
        host.tap("Suspend alerts for this sensor");
        host.tap("OK");
        // The wait ends when the switch is enabled again after the request fails without a
        // connection.
        host.await("the failed request", () -> host.find("Suspend alerts for this sensor").isEnabled());
        network(true);
        // The retry goes through the same tap and OK, and this time it stores suspended as true.
        host.tap("Suspend alerts for this sensor");
        host.tap("OK");
        host.await("the saved preference", () -> ShadowToast.showedToast("Alert preference saved."));
        assertTrue(item("sensors", "snid", "S1001").get("suspended").getAsBoolean());
    }

    @Test
    public void settingTemperatureLimitsWithTheRangeBarAndTheDefaults() {
        edit("Water Heater");
        RangeSeekBar<?> bar = seekBar(R.id.alert_settings_temperetaure);
        // Drags from 60 to 30. The saved max is allowed 1 of slack because a pixel position only
        // approximates a value. Min 4 and the RH max of 70 must stay as they were.
        drag(bar, 60, 30);
        host.await("the saved limits", () -> ShadowToast.showedToast("Thresholds saved."));
        JsonObject saved = item("sensors", "snid", "S1001").getAsJsonObject("thresholds");
        assertEquals(30, saved.getAsJsonObject("TEMP").get("max").getAsDouble(), 1);
        assertEquals(4.0, saved.getAsJsonObject("TEMP").get("min").getAsDouble(), 0);
        assertEquals(70.0, saved.getAsJsonObject("RH").get("max").getAsDouble(), 0);

        // the low end turns the low limit off: it is left out
        ShadowToast.reset();
        // Dragging from the saved min of 4 towards -30 pushes the lower thumb to the bar's low
        // end.
        drag(bar, 4, -30);
        host.await("the saved limits", () -> ShadowToast.showedToast("Thresholds saved."));
        assertTrue(host.shows("OFF"));
        assertFalse(item("sensors", "snid", "S1001").getAsJsonObject("thresholds").getAsJsonObject("TEMP").has("min"));

        ShadowToast.reset();
        host.tap("Default");
        host.await("the saved limits", () -> ShadowToast.showedToast("Thresholds saved."));
        JsonObject temp = item("sensors", "snid", "S1001").getAsJsonObject("thresholds").getAsJsonObject("TEMP");
        assertEquals(4.0, temp.get("min").getAsDouble(), 0);
        assertEquals(60.0, temp.get("max").getAsDouble(), 0);
    }

    @Test
    public void turningOpenCloseAlertsOff() {
        edit("Door");
        // A single tap on Door's open/close switch must set enabled to false in both the CONN and
        // DISCONN entries of contactThresholds.
        host.tap("Alert me when it opens or closes");
        host.await("the saved settings", () -> ShadowToast.showedToast("Alert settings saved."));
        JsonObject contact = item("sensors", "snid", "S1002").getAsJsonObject("contactThresholds");
        assertFalse(contact.getAsJsonObject("CONN").get("enabled").getAsBoolean());
        assertFalse(contact.getAsJsonObject("DISCONN").get("enabled").getAsBoolean());
    }

    @Test
    public void usingALeakSensorAsAnOpenClosedSensor() {
        edit("Water Heater");
        host.tap("Use as an open/closed sensor");
        host.await("the saved type", () -> ShadowToast.showedToast("Contact status saved."));
        // The choice is stored on the location, loc-1, rather than on the sensor. Back on the
        // sensor screen, the former leak sensor then shows the open/close section.
        assertEquals("CONTACT", item("locations", "id", "loc-1").get("functionalType").getAsString());
        host.back();
        host.current(SensorActivity.class);
        host.await("the open/close section", () -> host.shows("Open/Close Activity"));
    }

    @Test
    public void anOpenClosedChoiceThatFailsIsUndoneOnce() {
        edit("Water Heater");
        network(false);
        host.tap("Use as an open/closed sensor");
        // Without a connection the toggle gets the no-connection message instead of a save.
        host.await("the no-connection message", () -> host.shows("No Internet Connection"));
        network(true);
        host.run(1500);
        // Once the connection is back and 1500 ms have passed, the switch is unchecked again and
        // no save has happened, so the failed toggle is not retried on its own.
        assertFalse(((CompoundButton) view(R.id.fragment_location_contact_switch)).isChecked());
        assertFalse(ShadowToast.showedToast("Contact status saved."));
    }

    @Test
    public void removingASensorTakesItOffTheDashboard() {
        edit("Door");
        host.tap("Remove Sensor");
        // Remove asks first, and only Yes deletes.
        assertTrue(host.shows("Are you sure you want to remove the"));
        host.tap("Yes");
        host.current(WallyActivity.class);
        host.await("the tile gone", () -> !host.texts().contains("Door"));
        assertTrue(ShadowToast.showedToast("Sensor deleted."));
        // item returns null once S1002 is no longer in the sensors list.
        assertTrue(item("sensors", "snid", "S1002") == null);
    }

    @Test
    public void closingTheWaterValve() {
        open("Main Water Line");
        host.await("the valve", () -> host.shows("OPEN"));
        host.tap(view(R.id.wsvButton));
        // Processing... shows immediately after the tap, before the valve's new state arrives.
        assertTrue(host.shows("Processing..."));
        host.await("the closed valve", () -> host.shows("CLOSED") && !host.shows("Processing..."));
        // A closed valve is stored as CONTACT value 0.
        assertEquals(0, item("sensors", "snid", "S1003").getAsJsonObject("state").getAsJsonObject("CONTACT").get("value").getAsInt());
    }

    @Test
    public void switchingASmartPlugAndSeeingASmokeDetector() {
        open("Sump Pump");
        host.await("the plug", () -> host.texts().contains("OFF"));
        host.tap(view(R.id.imageview_shutoff_valve));
        host.await("the plug on", () -> host.texts().contains("ON"));
        // A plug that is on is stored as CONTACT value 1.
        assertEquals(1, item("sensors", "snid", "S1004").getAsJsonObject("state").getAsJsonObject("CONTACT").get("value").getAsInt());

        // the same device slot holding a smoke detector, which then senses smoke
        host.back();
        // S1004 becomes a smoke detector that is off, while its tile is still found by the name
        // Sump Pump.
        StandIn.control("POST", "sensors/S1004", "{\"hardwareType\":\"SmokeDetector\",\"on\":false}");
        host.tap(host.find("Sump Pump"));
        host.await("the detector", () -> host.texts().contains("No Smoke"));
        StandIn.control("POST", "sensors/S1004", "{\"on\":true}");
        // contains matches whole texts, so "Smoke" is not satisfied by "No Smoke".
        host.await("smoke", () -> host.texts().contains("Smoke"));
    }

    @Test
    public void aTileBoundAgainLeavesItsSuspensionAndTakesTheOfflineColours() {
        StandIn.control("POST", "sensors/S1002", "{\"suspended\":true}");
        dashboard("Door");
        // alarmIcon compares resource ids, which tells the suspend drawable apart from the
        // platform idle alarm drawable.
        host.await("the suspend icon", () -> alarmIcon() == R.drawable.ic_suspend);
        StandIn.control("POST", "sensors/S1002", "{\"suspended\":false}");
        host.await("the alarm icon", () -> alarmIcon() == android.R.drawable.ic_lock_idle_alarm);

        // the same sensor as a motion sensor, suspended, then back and offline
        StandIn.control("POST", "sensors/S1002", "{\"hardwareType\":\"PirMotionSensor\",\"suspended\":true}");
        // The new hardware type must swap the tile for a MotionSensorView, and that tile still
        // shows the suspend icon.
        host.await("the motion tile", () -> tile() instanceof MotionSensorView && alarmIcon() == R.drawable.ic_suspend);
        StandIn.control("POST", "sensors/S1002", "{\"suspended\":false,\"offline\":true}");
        // Clearing the suspension while the sensor is offline brings back the alarm icon.
        host.await("the offline tile", () -> alarmIcon() == android.R.drawable.ic_lock_idle_alarm);
        Spanned values = (Spanned) ((TextView) tile().findViewById(R.id.values)).getText();
        int gray = RuntimeEnvironment.getApplication().getResources().getColor(R.color.gray_dark);
        // Offline readings are coloured: at least one ForegroundColorSpan over the values text
        // must use gray_dark.
        assertTrue(Arrays.stream(values.getSpans(0, values.length(), ForegroundColorSpan.class)).anyMatch(c -> c.getForegroundColor() == gray));
    }

    // ---- steps ----------------------------------------------------------------------------------

    private void dashboard(String row) {
        // Signs in with the demo account and waits until the dashboard shows the named text; open
        // and edit both start with this.
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the row " + row, () -> host.shows(row));
    }

    private void open(String tile) {
        dashboard(tile);
        // Taps the tile by its text, then requires SensorActivity to be the current screen.
        host.tap(tile);
        host.current(SensorActivity.class);
    }

    /** Opens a sensor's location and alert settings, as its Edit Location button does. */
    private void edit(String tile) {
        open(tile);
        // Waits for the sensor screen's Edit Location button before tapping it.
        host.await("the sensor", () -> host.shows("Edit Location"));
        host.tap("Edit Location");
        host.current(AddSensorActivity.class);
        host.await("the settings", () -> host.shows("Remove Sensor"));
        host.run(1000);
    }

    /** The dashboard tile of the door's sensor. */
    private View tile() {
        // Starts from the view showing Door and walks up its parents, so that text must sit inside
        // a DashboardSensorView.
        View v = host.find("Door");
        while (!(v instanceof DashboardSensorView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private int alarmIcon() {
        // Uses the Robolectric shadow of the alarm image's drawable to read the resource id the
        // drawable was created from, so tests compare ids rather than images.
        return shadowOf(((ImageView) tile().findViewById(R.id.alarm)).getDrawable()).getCreatedFromResId();
    }

    /** The phone's mobile data on or off; the app's requests look at it before they go out. */
    static void network(boolean on) {
        // The mobile entry is marked available either way. On gives CONNECTED with connected true;
        // off gives DISCONNECTED with connected false.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on));
    }

    private View view(int id) {
        // Looks the id up in whichever activity is current, so the same id can give a different
        // view, or null, after the screen changes.
        return host.current().findViewById(id);
    }

    /** Picks an entry of a spinner, as a user does from its list. */

    private RangeSeekBar<?> seekBar(int containerId) {
        // Only the container's direct children are searched, and the first RangeSeekBar wins. If
        // there is none, the test fails with an AssertionError rather than a cast error.
        ViewGroup group = (ViewGroup) view(containerId);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RangeSeekBar) {
                return (RangeSeekBar<?>) group.getChildAt(i);
            }
        }
        throw new AssertionError("no range bar");
    }

    /** Drags a thumb of the bar from one value to another, with a release at the end. */
    private void drag(RangeSeekBar<?> bar, double from, double to) {
        // The value-to-x mapping is inset by radius on each side. For example, with density 1,
        // width 224, min 0 and max 100, radius is 12 and the span is 200, so value 60 maps to x =
        // 12 + 0.6 × 200 = 132.
        float radius = 12 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        double min = bar.getAbsoluteMinValue().doubleValue();
        double max = bar.getAbsoluteMaxValue().doubleValue();
        float x0 = (float) (radius + (from - min) / (max - min) * (bar.getWidth() - 2 * radius));
        float x1 = (float) (radius + (to - min) / (max - min) * (bar.getWidth() - 2 * radius));
        float y = bar.getHeight() / 2f;
        // One gesture: DOWN at the start, then MOVE and UP at the target, all sharing downTime t
        // with event times 10 ms apart at the bar's vertical centre.
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
        host.follow();
    }

    /** The stand-in's stored item of a list whose key has the value, or null. */
    private static JsonObject item(String list, String key, String value) {
        // Scans the named list in StandIn.state() and returns the first object whose key matches.
        for (JsonElement e : StandIn.state().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            // Missing and JSON-null keys are skipped before getAsString, which a JsonNull does not
            // support. Tests use a null result to show that an entry was deleted.
            if (o.has(key) && !o.get(key).isJsonNull() && value.equals(o.get(key).getAsString())) {
                return o;
            }
        }
        return null;
    }
}
