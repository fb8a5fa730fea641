package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.BleHub;

public class HubJobsTest {

    static final String EMAIL = "cabin@wally.example";
    static final String PASSWORD = "Password1";

    /** A signed-up user whose only place, "Cabin", has no hub yet; answers the place's id. */
    static String accountWithoutHub() {
        JsonObject a = StandIn.control("POST", "accounts",
                "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\",\"places\":[\"Cabin\"]}").getAsJsonObject();
        return a.getAsJsonArray("places").get(0).getAsJsonObject().get("id").getAsString();
    }

    /** A hub the backend knows (online, paired nowhere unless placeId is given). */
    static void hubOnBackend(String id, boolean discoverable, String placeId) {
        StandIn.control("POST", "discoverable/hub", "{\"id\":\"" + id + "\",\"discoverable\":" + discoverable
                + (placeId != null ? ",\"placeId\":\"" + placeId + "\"" : "") + "}");
    }

    static String placeOfHub(String id) {
        for (JsonElement g : StandIn.state().getAsJsonArray("gateways")) {
            if (g.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonElement p = g.getAsJsonObject().get("placeId");
                return p.isJsonNull() ? null : p.getAsString();
            }
        }
        return null;
    }

    /** The phone: Bluetooth LE on, location allowed and on. */
    static void phoneReadyForBluetooth() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone: on Wi-Fi (Robolectric's default network is mobile data). */
    static void phoneOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static class InstallOverBluetooth extends AppTest {
        @Test
        public void installingAHubOverBluetoothJoinsItToWifiAndPairsItWithThePlace() {
            String cabin = accountWithoutHub();
            hubOnBackend("0A-1B-2C-3D-4E-5F", false, null);
            BleHub hub = new BleHub("0A-1B-2C-3D-4E-5F", "00:11:22:33:44:55", -50)
                    .network("Neighbours", -80, "WPA2", "secret").network("HomeNet", -45, "WPA2", "Home pass!")
                    .network("Cafe", -70, "none", "").network("Office", -60, "WPA", "x").network("Garden", -75, "WPA2", "y");
            phoneReadyForBluetooth();
            signIn(EMAIL, PASSWORD);
            host.await("the install-hub panel", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
            host.current(InstallHubActivity.class);
            host.await("the search", () -> host.shows("Press the link button on the back of the Hub"));
            hub.pressLinkButton();
            host.await("the hub's Wi-Fi networks", () -> host.shows("Garden") && host.shows("Other"));
            host.tap("HomeNet");
            host.await("the password screen", () -> host.shows("Enter password for HomeNet"));
            host.type("Wi-Fi password", "Home pass!");
            host.tap("Connect");
            host.await("the end of the install", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub("0A-1B-2C-3D-4E-5F"));
            host.tap("Continue");
            host.current(WallyActivity.class);
            host.await("the dashboard of a place with a hub", () -> host.shows("No sensors added yet.") && !host.shows("Install a Hub"));
        }
    }

    public static class InstallWithoutBluetooth extends AppTest {
        @Test
        public void installingAHubOnAPhoneWithoutBluetoothFindsItThroughTheBackend() {
            String cabin = accountWithoutHub();
            hubOnBackend("0A-1B-2C-3D-4E-5F", true, null);
            phoneOnWifi();
            signIn(EMAIL, PASSWORD);
            host.await("the install-hub panel", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
            host.current(InstallHubInApModeActivity.class);
            assertTrue(host.shows("Connect your Hub to the internet"));
            host.tap("Continue");
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub("0A-1B-2C-3D-4E-5F"));
            host.tap("Continue");
            host.current(WallyActivity.class);
            host.await("the dashboard of a place with a hub", () -> host.shows("No sensors added yet."));
        }
    }

    public static class PairManually extends AppTest {
        @Test
        public void pairingAHubByItsIdWhenItIsNotDetected() {
            String cabin = accountWithoutHub();
            hubOnBackend("0A-1B-2C-3D-4E-5F", false, null);
            StandIn.control("POST", "settings", "{\"discoveryGiveUpMs\":0}");
            signIn(EMAIL, PASSWORD);
            host.await("the install-hub panel", () -> host.shows("Install a Hub"));
            host.tap("Install a Hub");
            host.current(InstallHubInApModeActivity.class);
            host.tap("Continue");
            host.await("the mobile-data warning", () -> host.shows("Connect to WiFi"));
            host.tap("OK");
            host.await("the not-detected dialog", () -> host.shows("Hub not detected"));
            host.tap("Pair Manually...");
            host.type("Hub ID (XX-XX-XX-XX-XX-XX)", "0a-1b-2c-3d-4e-5f");
            host.tap("Pair Hub");
            host.await("the confirmation", () -> host.shows("Your Hub has been added to Cabin"));
            assertEquals(cabin, placeOfHub("0A-1B-2C-3D-4E-5F"));
        }
    }

    public static class HubWifiPages extends AppTest {
        @Test
        public void onTheHubsOwnWifiTheAppShowsItsPagesUntilTheyLeadAway() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            StandIn.control("POST", "hub-lan", "{\"isWallyGateway\":true}");
            host.launch();
            WifiSetupActivity setup = host.current(WifiSetupActivity.class);
            host.await("the hub's pages", () -> host.shows("[web https://gateway.webapp.example"));
            WebView page = findWebView(setup.getWindow().getDecorView());
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://gateway.webapp.example/wifi");
            host.follow();
            assertTrue(host.shows("[web https://gateway.webapp.example/wifi]"));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://mobile.webapp.example/mobile.html");
            host.await("the done screen", () -> host.shows("Your Hub is joining your Wi-Fi network."));
            StandIn.control("POST", "hub-lan", "{\"isWallyGateway\":false}");
            host.tap("Done");
            host.current(WallyActivity.class);
        }

        static WebView findWebView(View v) {
            if (v instanceof WebView) {
                return (WebView) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
            return null;
        }
    }

    public static class Settings extends AppTest {
        @Test
        public void theDashboardsHubPanelOpensHubSettings() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            host.await("the hub siren panel", () -> host.shows("Hub Siren"));
            host.tap("Hub Siren");
            host.current(HubSettingsActivity.class);
            assertTrue(host.shows("Hub Settings"));
            assertTrue(host.shows("Hub Setup"));
            assertTrue(host.shows("[x] Hub speaker"));
            host.tap("Hub Setup");
            host.current(InstallHubInApModeActivity.class);
        }
    }
}
