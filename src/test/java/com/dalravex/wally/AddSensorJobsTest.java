/*
 * Runs the sensor-installation jobs end to end under Robolectric. Every test signs in and taps
 * through screens with the host it inherits from AppTest. Tests steer the StandIn backend through
 * its control calls to make the hub hear a sensor, take a sensor or hub offline, or make the hub
 * noisy, and then check both the screen and the StandIn state, which find reads back as JSON. The
 * private helpers open shared starting points (the signal screen, the planned-location row, the
 * loaded location choice). They also reach views the host cannot tap directly: the dashboard list,
 * the pull-to-refresh listener and the web view's animation. Two tests borrow HubJobsTest's
 * request counters to show that leaving and returning does not multiply polling.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The sensor install jobs: add a sensor, activate a planned location, a V1 sensor's signal, an offline V2 sensor. */
public class AddSensorJobsTest extends AppTest {
    /**
     * Id of the hub on the demo account; tests post to hubs/HUB to make it offline, noisy or a V1
     * gateway before signing in.
     */
    private static final String HUB = "A1-B2-C3-D4-E5-F6";

    @Test
    public void addANewSensorFromTheDashboard() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // The dashboard must have loaded before its list can be scrolled, so the test waits for a
        // known row first.
        host.await("the dashboard", () -> host.shows("Water Heater"));
        // Scrolls to the list's last item so the "Add a New Sensor" entry is laid out and can be
        // tapped.
        scrollDashboardToEnd();
        host.tap("Add a New Sensor");
        // Returns only once the placement choices have loaded; choosing earlier would find only
        // the spinner's first entry.
        openLocationChoice();
        host.choose(R.id.placementSpinner, "Washing Machine");
        host.choose(R.id.roomsSpinner, "Laundry Room");
        host.choose(R.id.floorsSpinner, "Main Floor");
        host.menu(R.id.action_location_next);
        host.await("the instructions", () -> host.shows("Get your sensor ready."));
        host.tap("Continue");
        // The activation heading joins the place name with the floor, room and appliance just
        // chosen, so it proves all three reached the activation step.
        host.await("the activation", () -> host.shows("Home - Main Floor Laundry Room Washing Machine"));
        // Recreating here checks that the wait for discovery survives the activity being rebuilt
        // and still ends on the installed screen.
        host.recreate(); // a rotation while the app waits for the sensor
        // the user wakes the sensor up: the hub hears it
        StandIn.control("POST", "discoverable/sensor", "{\"snid\":\"S2001\",\"hardwareType\":\"FourInOneSensor\"}");
        host.await("the installed sensor", () -> host.shows("Manage Alerts"));
        assertTrue(host.shows("Place the sensor on the floor behind the washing machine."));
        // animation() returns the HTML last loaded into the web view; the file name shows the
        // animation was picked for a V2 sensor behind a washing machine.
        assertTrue(animation().contains("v2_washing_machine.gif"));
        JsonObject sensor = find("sensors", "snid", "S2001");
        // The sensor's locationId leads to the stored location, so the three assertions check what
        // the backend saved, not what the screen shows.
        JsonObject location = find("locations", "id", sensor.get("locationId").getAsString());
        assertEquals("Washing Machine", location.get("appliance").getAsString());
        assertEquals("Laundry Room", location.get("room").getAsString());
        assertEquals("Main Floor", location.get("floor").getAsString());

        host.tap("Manage Alerts");
        host.await("the alert settings", () -> host.shows("Done"));
        host.recreate(); // a rotation on the alert settings
        // The rebuilt activity has to show its settings again before Done can be tapped.
        host.await("the alert settings again", () -> host.shows("Done"));
        host.tap("Done");
        // current with a class checks that Done led back to the dashboard activity.
        host.current(WallyActivity.class);
        host.await("the new sensor on the dashboard", () -> host.shows("Main Floor Laundry Room"));
    }

    @Test
    public void activateASensorAtAPlannedLocation() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // The dishwasher row is a location in the demo data that has no sensor yet; tapping it
        // starts activation without choosing a location.
        host.tap(awaitPlannedRow());
        host.await("the instructions", () -> host.shows("Get your sensor ready."));
        host.tap("Continue");
        host.await("the activation", () -> host.shows("Home - Main Floor Kitchen Dishwasher"));
        StandIn.control("POST", "discoverable/sensor", "{\"snid\":\"S2002\",\"hardwareType\":\"FourInOneSensor\"}");
        host.await("the installed sensor", () -> host.shows("INSTALL SENSOR") && host.shows("Main Floor Dishwasher"));
        // loc-5 is the dishwasher location; the backend now records the sensor heard at
        // activation.
        assertEquals("S2002", find("locations", "id", "loc-5").get("sensorId").getAsString());
        host.back();
        host.current(WallyActivity.class);
        // The prompt to choose sensors disappears once the planned location has its sensor.
        host.await("the sensor among the active ones", () -> !host.shows("Choose sensors to activate"));
    }

    @Test
    public void checkAV1SensorsSignalStrength() {
        openSignalStrength();
        // openSignalStrength set the strength to -1, so the screen first asks for the button
        // press.
        host.await("no signal", () -> host.shows("SENSOR SIGNAL STRENGTH") && host.shows("please press the button on your sensor"));
        // A positive strength on the backend switches the screen to its rotation advice once the
        // app polls again.
        StandIn.control("POST", "sensors/S1001", "{\"signalStrength\":3}");
        host.await("a signal", () -> host.shows("Slowly rotate the sensor"));
        host.tap("Done");
        host.current(WallyActivity.class);
    }

    @Test
    public void leavingAndComingBackToTheSignalScreenKeepsOnePoll() {
        openSignalStrength();
        // Three absences of one second each; every return is a chance for the screen to start
        // another poll.
        for (int i = 0; i < 3; i++) {
            host.leave(1000);
        }
        host.run(1500); // the sensor screen beneath refreshes on each return
        // One more absence, timed so that a signal request is still under way when the app leaves
        // and is answered only after the return.
        HubJobsTest.leaveDuringRequest(host, "/v2/sensors/S1001");
        host.run(1500);
        // Counts requests for 3.1 s; a single surviving poll stays within the bound of four, while
        // polls added by the returns would exceed it.
        int n = HubJobsTest.requests(host, "/v2/sensors/S1001", 3100);
        assertTrue("sent " + n, n <= 4);
    }

    @Test
    public void leavingTheSignalScreenWithoutANetworkEndsItsPolls() {
        openSignalStrength();
        // With the network off, the polls started by the signal screen fail.
        SensorJobsTest.network(false);
        host.run(1500);
        host.tap("Done");
        host.current(WallyActivity.class);
        SensorJobsTest.network(true);
        // With the network back, no request for 2.5 s shows that the failed polls did not
        // reschedule themselves after the screen closed.
        assertEquals(0, HubJobsTest.requests(host, "/v2/sensors/S1001", 2500));
    }

    @Test
    public void troubleshootAnOfflineV2SensorAndPairItAgain() {
        // Only the offline flag changes, so S1001 keeps its usual hardware and its offline row
        // opens troubleshooting rather than the signal screen.
        StandIn.control("POST", "sensors/S1001", "{\"offline\":true}");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        host.tap("Water Heater");
        host.await("the offline row", () -> host.shows("Offline (tap to resolve)"));
        host.tap("Offline (tap to resolve)");
        // For this sensor the offline row opens the troubleshooting activity, unlike the V1 sensor
        // in openSignalStrength.
        host.current(SensorTroubleShootingActivity.class);
        host.tap("Green");
        host.await("the green light's advice", () -> host.shows("Sensor LED blinks green when button is pressed."));
        host.recreate(); // a rotation: the advice stays
        // Checked at once, without waiting: the rebuilt screen still shows the advice chosen
        // before.
        assertTrue(host.shows("Sensor LED blinks green when button is pressed."));
        host.tap("Pair");
        host.current(AddSensorActivity.class);
        host.await("the instructions", () -> host.shows("Get your sensor ready."));
        // The sensor is made discoverable before Continue, so the hub already hears it when
        // activation starts.
        StandIn.control("POST", "discoverable/sensor", "{\"snid\":\"S1001\",\"hardwareType\":\"FourInOneSensor\"}");
        host.tap("Continue");
        host.await("the installed sensor", () -> host.shows("INSTALL SENSOR") && host.shows("Lower Level Water Heater"));
        JsonObject sensor = find("sensors", "snid", "S1001");
        // Pairing again clears the offline flag and keeps the sensor at its old location, loc-1.
        assertFalse(sensor.get("offline").getAsBoolean());
        assertEquals("loc-1", sensor.get("locationId").getAsString());
    }

    /** LocationFragment: all three fields empty is refused, a taken placement too; "Other" takes a typed name. */
    @Test
    public void choosingALocationRefusesAnEmptyOrTakenPlacementAndTakesATypedOne() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        scrollDashboardToEnd();
        host.tap("Add a New Sensor");
        openLocationChoice();
        host.menu(R.id.action_location_next);
        // With no field chosen, the refusal is a toast raised at once, so it is asserted without
        // waiting.
        assertEquals("At least one of the location fields should be filled.", ShadowToast.getTextOfLatestToast());

        // This combination already holds a sensor in the demo data, so the next attempt is
        // refused.
        host.choose(R.id.placementSpinner, "Water Heater");
        host.choose(R.id.roomsSpinner, "Basement");
        host.choose(R.id.floorsSpinner, "Lower Level");
        host.menu(R.id.action_location_next);
        // Unlike the empty-field toast, this refusal is awaited, because the test allows it to
        // arrive after the tap returns.
        host.await("the refusal", () -> "A sensor is already assigned to this location. Please try again.".equals(ShadowToast.getTextOfLatestToast()));

        host.choose(R.id.placementSpinner, "Other");
        // Choosing "Other" opens a field, found by its text, where a new placement name is typed
        // and saved.
        host.type("Other", "Aquarium");
        host.tap("Save");
        // The saved name becomes the spinner's selected entry, so it counts as a chosen field.
        assertEquals("Aquarium", ((Spinner) host.current().findViewById(R.id.placementSpinner)).getSelectedItem());
        host.menu(R.id.action_location_next);
        host.await("the instructions", () -> host.shows("Get your sensor ready."));
        // find throws when nothing matches, so this call alone asserts that the typed placement
        // was stored as a location.
        find("locations", "appliance", "Aquarium");
    }

    /**
     * The planned-location row refuses an offline hub; ActivateSensorFragment reports a noisy hub, asks again when the
     * backend gives up on a silent sensor, and stops when the hub has been offline for 15 s.
     */
    @Test
    public void activatingASensorReportsAnOfflineOrNoisyHubAndASensorNotHeard() {
        // The hub is offline before sign-in, so the planned row refuses at once with a dialog.
        StandIn.control("POST", "hubs/" + HUB, "{\"offline\":true}");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.tap(awaitPlannedRow());
        assertTrue(host.shows("Reconnect Hub"));
        assertTrue(host.shows("Please reconnect your hub and then try again."));
        host.tap("OK");
        assertTrue(host.current() instanceof WallyActivity);

        StandIn.control("POST", "hubs/" + HUB, "{\"offline\":false,\"noisy\":true}");
        // Refreshing reloads the hub state, which is now online but noisy.
        pullToRefresh();
        host.await("the hub back online", () -> !host.shows("Reconnect Hub"));
        host.tap(awaitPlannedRow());
        host.await("the instructions", () -> host.shows("Get your sensor ready."));
        host.tap("Continue");
        host.await("the interference warning", () -> host.shows("High Electrical Interference"));
        host.tap("OK");
        // the backend gives up on a silent sensor sooner
        StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":2000}");
        // With the backend's give-up time at 2 s and no sensor posted, the app reaches its "Sensor
        // not detected" prompt.
        host.await("the give-up prompt", () -> host.shows("Sensor not detected"));
        // Restored before Continue so the renewed search does not give up again before the hub
        // goes offline.
        StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":30000}");
        host.tap("Continue");
        StandIn.control("POST", "hubs/" + HUB, "{\"offline\":true}");
        // Once the hub is offline again, the app stops searching and shows the connection prompt
        // instead.
        host.await("the hub prompt", () -> host.shows("difficulty verifying your hub's internet connection"));
        host.tap("Cancel");
        host.current(WallyActivity.class);
    }

    /** AddSensorActivity: with a V1 hub the instructions are skipped and a V1 sensor is paired without force. */
    @Test
    public void onAV1HubAddingASensorSkipsTheInstructions() {
        // A V1 gateway hub makes the add-sensor flow go straight from location to activation.
        StandIn.control("POST", "hubs/" + HUB, "{\"hardwareType\":\"V1Gateway\"}");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        scrollDashboardToEnd();
        host.tap("Add a New Sensor");
        openLocationChoice();
        // Choosing one field is enough, as the empty-location rule asks for at least one.
        host.choose(R.id.placementSpinner, "Sink");
        host.menu(R.id.action_location_next);
        host.await("the activation", () -> host.shows("ACTIVATE SENSOR"));
        assertFalse(host.shows("Get your sensor ready."));
        StandIn.control("POST", "discoverable/sensor", "{\"snid\":\"S2003\",\"hardwareType\":\"WaterSensorDualRadio\"}");
        host.await("the installed sensor", () -> host.shows("INSTALL SENSOR"));
        assertTrue(animation().contains("sink_gif.gif"));
        // The location is found by the sensor now assigned to it, which proves that the placement
        // and the pairing were stored together.
        assertEquals("Sink", find("locations", "sensorId", "S2003").get("appliance").getAsString());
    }

    /** The water heater's sensor, a V1 one that stopped reporting: its signal strength, from its offline row. */
    private void openSignalStrength() {
        // Sets all three fields in one call: V1 hardware, offline so the row appears, and -1 so
        // the screen has no signal yet.
        StandIn.control("POST", "sensors/S1001", "{\"hardwareType\":\"WaterSensorDualRadio\",\"offline\":true,\"signalStrength\":-1}");
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        host.tap("Water Heater");
        host.await("the offline row", () -> host.shows("Offline (tap to resolve)"));
        host.tap("Offline (tap to resolve)");
        host.await("the signal screen", () -> host.shows("SENSOR SIGNAL STRENGTH"));
    }

    private View awaitPlannedRow() {
        host.await("the planned location", () -> host.shows("Dishwasher Main Floor Kitchen"));
        // host.find returns the view that shows this text, which the caller taps.
        return host.find("Dishwasher Main Floor Kitchen");
    }

    private void openLocationChoice() {
        AddSensorActivity add = host.current(AddSensorActivity.class);
        // A count above one means entries beyond the spinner's first have arrived; the fragment
        // must also be visible before the spinners are used.
        host.await("the seed catalogue", () -> ((Spinner) add.findViewById(R.id.placementSpinner)).getCount() > 1
                && add.findViewById(R.id.fragment_location_container).isShown());
    }

    private void scrollDashboardToEnd() {
        RecyclerView list = findView(host.current().getWindow().getDecorView(), RecyclerView.class);
        // Scrolls to the last position; an empty adapter would give -1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Lets the UI settle so the scrolled-in items exist before the next tap.
        host.follow();
    }

    private void pullToRefresh() {
        try {
            // SwipeRefreshLayout keeps its listener in a private field, so reflection calls
            // onRefresh directly instead of simulating a drag.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.current().findViewById(R.id.swipe_container))).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test rather than silently skipping the refresh.
            throw new AssertionError(e);
        }
    }

    /** Picks an entry of a spinner as a user does from its drop-down. */

    private String animation() {
        WebView web = findView(host.current().getWindow().getDecorView(), WebView.class);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call; its data is the
        // HTML that names the animation file.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Depth-first search from view: returns the first view of the type that is shown, which skips
     * hidden copies, or null if none is found.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        // isShown requires the view and all its ancestors to be visible, so a matching view inside
        // a hidden container is passed over.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject find(String list, String key, String value) {
        // Scans one array of the StandIn state, such as sensors or locations, in order and returns
        // the first object whose key equals value.
        for (JsonElement e : StandIn.state().getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            // Entries that lack the key or hold JSON null are skipped instead of failing
            // getAsString.
            if (v != null && !v.isJsonNull() && value.equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // No match fails the test with the list, key and value searched.
        throw new AssertionError("no " + list + " with " + key + " " + value);
    }
}
