/*
 * Runs the hub-installation jobs end to end: the Bluetooth install, the install without Bluetooth,
 * manual pairing by id, the hub's own Wi-Fi pages and hub settings, each with their error paths.
 * Tests create accounts and hubs through StandIn's control calls, set up the phone's Bluetooth,
 * location and network through Robolectric shadows, and then tap through the screens. Nested
 * classes group the jobs; the InstallTest ones sign in with the cabin account through
 * openInstallHub, so each creates that account with account or accountWithoutHub first. The static
 * helpers are shared with AddSensorJobsTest: requests and leaveDuringRequest hook every outgoing
 * request through the default CookieHandler to count requests or to hold one open while the app is
 * left.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.Host;
import com.dalravex.wally.testing.StandIn;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.CookieHandler;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import standin.BleHub;

/**
 * Holds no tests itself; its nested static classes carry them, and each extends AppTest for its
 * own host.
 */
public class HubJobsTest {

    static final String EMAIL = "cabin@wally.example";
    /**
     * Every account made by account gets this password, so openInstallHub can sign in with EMAIL
     * and PASSWORD.
     */
    static final String PASSWORD = "Password1";
    static final String HUB = "0A-1B-2C-3D-4E-5F";

    /** A signed-up user with the given places, the first ("Cabin") without a hub; answers their ids. */
    static String[] account(String email, String... places) {
        // Email and password are spliced into the JSON as they are, while the places go through
        // Gson, so place names are quoted and escaped.
        JsonObject a = StandIn.control("POST", "accounts", "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD
                + "\",\"places\":" + new Gson().toJson(places) + "}").getAsJsonObject();
        String[] ids = new String[places.length];
        for (int i = 0; i < ids.length; i++) {
            // The ids follow the order of places: account(EMAIL, "Cabin", "Lodge") answers the
            // Cabin id at index 0 and the Lodge id at index 1.
            ids[i] = a.getAsJsonArray("places").get(i).getAsJsonObject().get("id").getAsString();
        }
        return ids;
    }

    static String accountWithoutHub() {
        return account(EMAIL, "Cabin")[0];
    }

    /** A hub the backend knows (online, paired nowhere unless placeId is given). */
    static void hubOnBackend(String id, boolean discoverable, String placeId) {
        // Leaving placeId out, rather than sending null, is how an unpaired hub is posted.
        StandIn.control("POST", "discoverable/hub", "{\"id\":\"" + id + "\",\"discoverable\":" + discoverable
                + (placeId != null ? ",\"placeId\":\"" + placeId + "\"" : "") + "}");
    }

    static String placeOfHub(String id) {
        // Looks the hub up in the backend's gateways; every entry is expected to carry placeId,
        // even as JSON null.
        for (JsonElement g : StandIn.state().getAsJsonArray("gateways")) {
            if (g.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonElement p = g.getAsJsonObject().get("placeId");
                // Null stands both for a known hub paired nowhere and, below, for a hub the
                // backend does not know.
                return p.isJsonNull() ? null : p.getAsString();
            }
        }
        return null;
    }

    /** The phone: Bluetooth LE on, location allowed and on. */
    static void phoneReadyForBluetooth() {
        phone(true, true);
    }

    /** The phone: Bluetooth LE, location allowed, Bluetooth and location services on or off. */
    static void phone(boolean bluetoothOn, boolean locationOn) {
        Context app = RuntimeEnvironment.getApplication();
        // Declares BLE support, switches the default adapter, grants both location permissions and
        // sets location and its GPS provider, because the install checks all of these before
        // searching over Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
    }

    /** The phone: on Wi-Fi (Robolectric's default network is mobile data). */
    static void phoneOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi one, which spares the install its
        // mobile-data warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the app for the given time and answers how many requests it sent to paths ending so. */
    static int requests(Host host, String pathEnd, long millis) {
        // Atomic because onRequest runs on each request's own thread, not the test thread.
        AtomicInteger sent = new AtomicInteger();
        onRequests(pathEnd, sent::incrementAndGet, () -> host.run(millis));
        return sent.get();
    }

    /** Leaves the app for a second while a request to paths ending so is under way; it is answered after the return. */
    static void leaveDuringRequest(Host host, String pathEnd) {
        // sent is opened by the first matching request; back holds that request until the app has
        // come back.
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch back = new CountDownLatch(1);
        onRequests(pathEnd, () -> {
            // Only the first matching request is held; later ones pass straight through.
            if (sent.getCount() > 0) {
                sent.countDown();
                try {
                    // Blocks the request's thread, so its answer can only arrive after back is
                    // released.
                    back.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, () -> {
            try {
                // Waits until a request is actually under way, so the absence falls during it.
                host.await("a request under way", () -> sent.getCount() == 0);
                host.leave(1000);
            } finally {
                // Released in finally, so the held request thread goes on even if the wait or the
                // leave fails.
                back.countDown();
            }
        });
    }

    /** Runs body while each request the app sends to paths ending so first runs onRequest, on the request's thread. */
    private static void onRequests(String pathEnd, Runnable onRequest, Runnable body) {
        // Used as a hook, because an HTTP client that consults the default CookieHandler calls get
        // for each request before sending it; returning an empty map adds no cookies and put
        // ignores replies.
        CookieHandler.setDefault(new CookieHandler() {
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                if (uri.getPath().endsWith(pathEnd)) {
                    onRequest.run();
                }
                return Collections.emptyMap();
            }

            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            body.run();
        } finally {
            // Cleared afterwards, since the default handler is process-wide and would otherwise
            // keep counting in later tests.
            CookieHandler.setDefault(null);
        }
    }

    /** A test that signs in with the cabin account and opens the hub install from the dashboard. */
    abstract static class InstallTest extends AppTest {
        void openInstallHub() {
            signIn(EMAIL, PASSWORD);
            host.await("the install-hub panel", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
        }
    }

    public static class InstallOverBluetooth extends InstallTest {
        @Test
        public void installingAHubOverBluetoothJoinsItToWifiAndPairsItWithThePlace() {
            String cabin = accountWithoutHub();
            hubOnBackend(HUB, false, null);
            // A Bluetooth hub that offers five networks with their signal strengths, security and
            // passwords; the hub is not discoverable on the backend, so it can only be found over
            // Bluetooth.
            BleHub hub = new BleHub(HUB, "00:11:22:33:44:55", -50)
                    .network("Neighbours", -80, "WPA2", "secret").network("HomeNet", -45, "WPA2", "Home pass!")
                    .network("Cafe", -70, "none", "").network("Office", -60, "WPA", "x").network("Garden", -75, "WPA2", "y");
            phoneReadyForBluetooth();
            openInstallHub();
            host.current(InstallHubActivity.class);
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            hub.pressLinkButton();
            // Waiting for the last network and the "Other" entry ensures the whole list has
            // arrived before a network is tapped.
            host.await("the hub's Wi-Fi networks", () -> host.shows("Garden") && host.shows("Other"));
            host.tap("HomeNet");
            host.await("the password screen", () -> host.shows("Enter password for HomeNet"));
            host.type("Wi-Fi password", "Home pass!");
            host.tap("Connect");
            host.await("the end of the install", () -> host.shows("Your Hub has been added to Cabin"));
            // The backend now places the hub at Cabin, the account's only place.
            assertEquals(cabin, placeOfHub(HUB));
            host.tap("Continue");
            host.current(WallyActivity.class);
            host.await("the dashboard of a place with a hub", () -> host.shows("No sensors added yet.") && !host.shows("Install a Hub"));
        }
    }

    public static class InstallWithoutBluetooth extends InstallTest {
        @Test
        public void installingAHubOnAPhoneWithoutBluetoothFindsItThroughTheBackend() {
            String cabin = accountWithoutHub();
            // Discoverable on the backend, so the search without Bluetooth can find it.
            hubOnBackend(HUB, true, null);
            phoneOnWifi();
            openInstallHub();
            // The test leaves the phone unprepared for Bluetooth, and the install opens the
            // activity that works without it.
            host.current(InstallHubInApModeActivity.class);
            assertTrue(host.shows("Connect your Hub to the internet"));
            host.tap("Continue");
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub(HUB));
            host.tap("Continue");
            host.current(WallyActivity.class);
            host.await("the dashboard of a place with a hub", () -> host.shows("No sensors added yet."));
        }

        @Test
        public void leavingAndComingBackDuringTheSearchKeepsOneSearchGoing() {
            accountWithoutHub();
            openInstallHub();
            host.tap("Continue");
            // The phone is not yet on Wi-Fi, so Continue first raises the mobile-data warning.
            host.await("the mobile-data warning", () -> host.shows("Connect to WiFi"));
            phoneOnWifi();
            host.leave(1000); // the user switches to Wi-Fi; the warning is still up on the return
            host.tap("OK");
            // Over 5 s a single search sends at most three pair requests; a second search started
            // by a return would exceed this.
            int n = requests(host, "/gateways/pair", 5000);
            assertTrue("sent " + n, n <= 3);
            // Three returns, then a return while a pair request is under way; the second count
            // must still stay at three or fewer.
            for (int i = 0; i < 3; i++) {
                host.leave(1000);
            }
            leaveDuringRequest(host, "/gateways/pair");
            n = requests(host, "/gateways/pair", 5000);
            assertTrue("sent " + n, n <= 3);
        }

        @Test
        public void aHubFoundWhileTheAppIsAwayIsShownOnReturn() {
            String cabin = accountWithoutHub();
            hubOnBackend(HUB, true, null);
            phoneOnWifi();
            openInstallHub();
            host.current(InstallHubInApModeActivity.class);
            host.tap("Continue");
            // Runs the main looper for 2 s so the pair request is sent before the app leaves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); // the search goes out
            host.leave(1500);
            // The hub found during the absence must still be shown after the return.
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub(HUB));
        }
    }

    public static class PairManually extends InstallTest {
        @Test
        public void pairingAHubByItsIdWhenItIsNotDetected() {
            String cabin = accountWithoutHub();
            hubOnBackend(HUB, false, null);
            // A give-up time of 0 makes the backend report the hub as not found at once, which
            // opens the manual pairing path.
            StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":0}");
            openInstallHub();
            host.current(InstallHubInApModeActivity.class);
            host.tap("Continue");
            host.await("the mobile-data warning", () -> host.shows("Connect to WiFi"));
            host.tap("OK");
            host.await("the not-detected dialog", () -> host.shows("Hub not detected"));
            host.tap("Pair Manually...");
            // The id is typed in lower case, yet the backend places the upper-case HUB at Cabin,
            // so case does not matter when the id is entered.
            host.type("Hub ID (XX-XX-XX-XX-XX-XX)", "0a-1b-2c-3d-4e-5f");
            host.tap("Pair Hub");
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub(HUB));
        }

        @Test
        public void aHubPairedByIdWhileTheAppIsAwayIsShownOnReturn() {
            String cabin = accountWithoutHub();
            hubOnBackend(HUB, false, null);
            StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":0}");
            phoneOnWifi();
            openInstallHub();
            host.tap("Continue");
            host.await("the not-detected dialog", () -> host.shows("Hub not detected"));
            host.tap("Pair Manually...");
            host.type("Hub ID (XX-XX-XX-XX-XX-XX)", HUB);
            // Clicks the view directly and leaves at once, so the pairing answer arrives while the
            // app is away.
            host.find("Pair Hub").performClick(); // the app goes away before the answer comes
            host.leave(1500);
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub(HUB));
        }
    }

    public static class HubWifiPages extends AppTest {
        @Test
        public void onTheHubsOwnWifiTheAppShowsItsPagesUntilTheyLeadAway() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            // Tells StandIn that the phone's network is the hub's own, so launching the app opens
            // Wi-Fi setup.
            StandIn.control("POST", "hub-lan", "{\"isWallyGateway\":true}");
            host.launch();
            WifiSetupActivity setup = host.current(WifiSetupActivity.class);
            // The host shows a web view as "[web" followed by its URL; matching the start accepts
            // any page of the hub.
            host.await("the hub's pages", () -> host.shows("[web https://gateway.webapp.example"));
            host.recreate(); // a rotation: one setup screen stands
            setup = host.current(WifiSetupActivity.class);
            // After recreation the container holds exactly one child, so the rebuild did not stack
            // a second setup screen.
            assertEquals(1, ((ViewGroup) setup.findViewById(R.id.container)).getChildCount());
            // the links of the hub's pages, as the web view follows them (Robolectric's loads no page)
            WebView page = setup.findViewById(R.id.webView);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://gateway.webapp.example/wifi");
            host.follow();
            assertTrue(host.shows("[web https://gateway.webapp.example/wifi]"));
            // A link to a host other than the hub's leaves its pages for the done screen.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://mobile.webapp.example/mobile.html");
            host.await("the done screen", () -> host.shows("Your Hub is joining your Wi-Fi network."));
            // Switched off before Done, so the dashboard is expected afterwards instead of setup.
            StandIn.control("POST", "hub-lan", "{\"isWallyGateway\":false}");
            host.tap("Done");
            host.current(WallyActivity.class);
        }

        @Test
        public void aLinkWithoutAHostLeadsAwayFromTheHubsPages() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            StandIn.control("POST", "hub-lan", "{\"isWallyGateway\":true}");
            host.launch();
            WifiSetupActivity setup = host.current(WifiSetupActivity.class);
            host.await("the hub's pages", () -> host.shows("[web https://gateway.webapp.example"));
            WebView page = setup.findViewById(R.id.webView);
            // A mailto link has no host, and it leads away from the hub's pages just as a foreign
            // host does.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@wally.example");
            host.await("the done screen", () -> host.shows("Your Hub is joining your Wi-Fi network."));
        }
    }

    public static class Settings extends AppTest {
        @Test
        public void theDashboardsHubPanelOpensHubSettings() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            host.await("the hub siren panel", () -> host.shows("Hub Siren"));
            host.tap("Hub Siren");
            host.current(HubSettingsActivity.class);
            host.recreate(); // a rotation: one settings screen stands
            // One child after recreation: the rebuild did not add a second settings fragment.
            assertEquals(1, ((ViewGroup) host.current().findViewById(R.id.container)).getChildCount());
            assertTrue(host.shows("Hub Settings"));
            assertTrue(host.shows("Hub Setup"));
            // The host shows a checked box as "[x]", so the speaker option is on.
            assertTrue(host.shows("[x] Hub speaker"));
            host.tap("Hub Setup");
            host.current(InstallHubInApModeActivity.class);
        }
    }

    // ---- rules and error paths the jobs rest on ---------------------------------------------

    public static class BluetoothFallbacks extends InstallTest {
        @Test
        public void eachWayBluetoothIsNotUsableLeadsToTheInstallWithoutBluetooth() {
            accountWithoutHub();
            // Bluetooth off, location on.
            phone(false, true);
            openInstallHub();
            host.await("the request to turn Bluetooth on", () -> !host.outside.isEmpty());
            // The app asks the system to enable Bluetooth; the host records such outgoing intents
            // in outside.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.outside.get(0).getAction());
            // Refusing Bluetooth leads to the install without it.
            shadowOf(host.current()).receiveResult(host.outside.get(0), Activity.RESULT_CANCELED, null);
            host.current(InstallHubInApModeActivity.class);
            host.back();
            // Now Bluetooth is on and location is off, which raises the location dialog;
            // cancelling it also leads to the install without Bluetooth.
            phone(true, false);
            host.await("the dashboard", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
            host.await("the location dialog", () -> host.shows("Enable Location service"));
            host.tap("Cancel");
            host.current(InstallHubInApModeActivity.class);
            host.back();
            phone(true, true);
            host.await("the dashboard", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            // With everything on, the user can still choose the install without Bluetooth for an
            // older hub.
            host.tap("Installing an older (v1) hub? Tap here.");
            host.current(InstallHubInApModeActivity.class);
        }
    }

    public static class WifiChoice extends InstallTest {
        @Test
        public void wifiChoicesTheHubCannotJoinShowTheAppsMessages() {
            accountWithoutHub();
            BleHub hub = new BleHub(HUB, "00:11:22:33:44:55", -50).network("HomeNet", -45, "WPA2", "right");
            phoneReadyForBluetooth();
            openInstallHub();
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            hub.pressLinkButton();
            host.await("the hub's Wi-Fi networks", () -> host.shows("HomeNet"));
            host.tap("HomeNet");
            // Connect with an empty password is refused on the phone, before the hub is asked.
            host.tap("Connect");
            assertTrue(host.shows("Password required."));
            host.tap("OK");
            host.type("Wi-Fi password", "wrong");
            host.tap("Connect");
            // A wrong password is refused by the hub, and the app shows its own message for that
            // answer.
            host.await("the hub's answer", () -> host.shows("Incorrect wifi password, please try again."));
            host.tap("OK");
            host.await("the networks again", () -> host.shows("Other"));
            host.tap("Other");
            host.tap("Connect");
            Dialog other = ShadowDialog.getLatestDialog();
            EditText ssid = other.findViewById(R.id.dialog_add_network_edittext_ssid);
            EditText password = other.findViewById(R.id.dialog_add_network_edittext_password);
            // The "Other" dialog checks its fields itself, marking the empty network name as an
            // error.
            assertEquals("Network name required", String.valueOf(ssid.getError()));
            host.type(ssid, "Hidden");
            ((Spinner) other.findViewById(R.id.dialog_add_network_spinner_security)).setSelection(3);
            host.tap("Connect");
            assertEquals("Password required", String.valueOf(password.getError()));
            host.type(password, "pw");
            host.tap("Connect");
            // A hidden network the hub cannot find gets its own message naming the SSID.
            host.await("the hub's answer", () -> host.shows("Couldn't find wifi Hidden. Please try again."));
        }
    }

    public static class AlreadyPaired extends InstallTest {
        @Test
        public void aHubRegisteredElsewhereMovesOnlyWhenTheUserContinues() {
            // mine holds Cabin at index 0 and Lodge at index 1.
            String[] mine = account(EMAIL, "Cabin", "Lodge");
            String flat = account("flat@wally.example", "Flat")[0];
            // HUB belongs to another user's place, while the second hub is already paired to this
            // user's Lodge.
            hubOnBackend(HUB, false, flat);
            hubOnBackend("0A-1B-2C-3D-4E-60", false, mine[1]);
            BleHub othersHub = new BleHub(HUB, "00:11:22:33:44:55", -50).online();
            BleHub lodgeHub = new BleHub("0A-1B-2C-3D-4E-60", "00:11:22:33:44:66", -50).online();
            phoneReadyForBluetooth();
            openInstallHub();
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            othersHub.pressLinkButton();
            host.await("the warning", () -> host.shows("This Hub is currently registered to another user."));
            host.tap("Cancel");
            host.current(WallyActivity.class);
            // Cancelling leaves the other user's hub where it was.
            assertEquals(flat, placeOfHub(HUB));
            host.tap("Install a Hub");
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            lodgeHub.pressLinkButton();
            host.await("the warning", () -> host.shows("This Hub is currently registered to your Lodge property."));
            assertTrue(host.shows("Caution: All of the Hub and sensor configurations at Lodge will be lost."));
            host.tap("Continue");
            host.await("the end of the install", () -> host.shows("Your Hub has been added to Cabin"));
            // Continuing moves the Lodge hub to Cabin, the place the install was started from.
            assertEquals(mine[0], placeOfHub("0A-1B-2C-3D-4E-60"));
        }

        @Test
        public void reconnectingAnOfflineHubOverBluetoothKeepsItsPlace() {
            // The demo hub goes offline, so its dashboard offers "Reconnect Hub" instead of an
            // install.
            StandIn.control("POST", "hubs/A1-B2-C3-D4-E5-F6", "{\"offline\":true}");
            BleHub hub = new BleHub("A1-B2-C3-D4-E5-F6", "00:11:22:33:44:55", -50).network("Cafe", -60, "none", "");
            phoneReadyForBluetooth();
            signIn(DEMO_EMAIL, PASSWORD);
            host.await("the offline hub", () -> host.shows("Reconnect Hub"));
            host.tap("Reconnect Hub");
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            hub.pressLinkButton();
            host.await("the hub's Wi-Fi networks", () -> host.shows("Cafe"));
            // Cafe has no security, so tapping it connects without a password screen.
            host.tap("Cafe");
            host.await("the end", () -> host.shows("Your Hub has been connected to network."));
            // Reconnecting changes only the hub's network; it stays at the demo place.
            assertEquals("place-demo", placeOfHub("A1-B2-C3-D4-E5-F6"));
        }
    }

    public static class DiscoveryErrors extends InstallTest {
        @Test
        public void aHubThatCannotBeFoundOrPairedShowsTheAppsMessages() {
            accountWithoutHub();
            StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":0}");
            phoneOnWifi();
            openInstallHub();
            host.tap("Continue");
            host.await("the not-detected dialog", () -> host.shows("Hub not detected"));
            host.tap("Cancel");
            host.current(WallyActivity.class);
            // A discoverable hub paired to another account is found by the search but cannot be
            // taken.
            hubOnBackend(HUB, true, account("flat@wally.example", "Flat")[0]);
            host.tap("Install a Hub");
            host.tap("Continue");
            host.await("the paired-elsewhere dialog", () -> host.shows("Your Hub is paired with another account"));
            host.tap("OK");
            host.current(WallyActivity.class);
        }

        @Test
        public void aHubIdIsCheckedBeforeAndByTheBackend() {
            accountWithoutHub();
            hubOnBackend(HUB, false, account("flat@wally.example", "Flat")[0]);
            StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":0}");
            phoneOnWifi();
            openInstallHub();
            host.tap("Continue");
            host.await("the not-detected dialog", () -> host.shows("Hub not detected"));
            host.tap("Pair Manually...");
            host.tap("Pair Hub");
            // An empty id is refused before any request.
            assertTrue(host.shows("Enter ID"));
            host.tap("OK");
            host.type("Hub ID (XX-XX-XX-XX-XX-XX)", "0A-1B-2C");
            host.tap("Pair Hub");
            // A short id is refused on the phone for its format.
            assertTrue(host.shows("That ID doesn't look right"));
            host.tap("OK");
            // The host finds the field by the text it now holds, so the old value names it.
            host.type("0A-1B-2C", "0A-1B-2C-3D-4E-99");
            host.tap("Pair Hub");
            // A well-formed id that the backend does not know gets "Hub not found".
            host.await("the not-found dialog", () -> host.shows("Hub not found"));
            host.tap("OK");
            host.type("0A-1B-2C-3D-4E-99", HUB);
            host.tap("Pair Hub");
            host.await("the paired-elsewhere dialog", () -> host.shows("Your hub is paired with another account"));
            host.tap("Re-enter ID");
            // "Re-enter ID" leaves the field holding the last id and open for editing.
            assertTrue(host.find(HUB).isEnabled());
        }
    }
}
