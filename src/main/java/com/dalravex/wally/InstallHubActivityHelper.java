/*
 * Drives the Bluetooth Low Energy hub setup as a state machine. Integer message codes delivered to
 * handler pick the next screen. Each proceedTo method swaps a progress or input fragment into
 * R.id.container, then after a short delay calls the abstract step or wallyBleManager operation
 * whose outcome leads to the next message. The path runs through the Bluetooth, location
 * permission and location checks, hub search and connection, then Wi-Fi status, network choice and
 * password, then reading the pairing id. A failed check hands over to InstallHubInApModeActivity.
 * Three request listeners then resolve the gateway's place and pair it, unpairing first when
 * needed, sharing place, placeByGateway and blePairingLog.
 */
package com.dalravex.wally;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.addhub.ConnectToNetworkFragment;
import com.dalravex.wally.fragments.addhub.EnterPasswordFragment;
import com.dalravex.wally.fragments.addhub.HubAlreadyPairedFragment;
import com.dalravex.wally.fragments.addhub.HubInstalledFragment;
import com.dalravex.wally.fragments.addhub.InstallHubProgressFragment;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.PlaceByGateway;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.NetworkUtil;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

import java.util.ArrayList;

import retrofit.client.Response;

/**
 * Subclasses supply the eight abstract steps. The fields below carry state between screens, so
 * each must be set before the screen that reads it: network before WIFI_SELECTED, networkPassword
 * before WIFI_PASSWORD_ENTERED, and hub before HUB_FOUND.
 */
public abstract class InstallHubActivityHelper extends AuthenticatedActivity {


    /**
     * Delay in milliseconds before the BLE reads and writes and before the pair and unpair retries
     * after a link-button prompt. It is not final, so a subclass can change it, but the Bluetooth
     * and location steps use a fixed 200 instead.
     */
    protected int WAITING_PERIOD = 200;
    protected static final int LOCATION_PERMISSION_REQUEST = 100;
    /**
     * Access points shown in the network list. It must be non-null when WIFI_POINTS_READ is
     * handled, since an "Other" entry is added to it there.
     */
    protected ArrayList<Network> networkList;
    /**
     * Network the user picked; the password and connecting screens read its SSID, so it must be
     * non-null before WIFI_SELECTED is handled.
     */
    protected Network network;
    /**
     * Sent to the hub together with network after WIFI_PASSWORD_ENTERED.
     */
    protected String networkPassword;
    protected WallyBleManager wallyBleManager;
    protected FragmentManager fragmentManager;
    /**
     * Device handed to wallyBleManager.connectToHub once HUB_FOUND is handled.
     */
    protected BluetoothDevice hub;
    /**
     * Shown during the Bluetooth and search screens, and hidden from the hub-found screen onward.
     */
    protected RelativeLayout installV1HubLayout;
    /**
     * Place the hub is being installed for; passed to the AP-mode activity, compared against
     * placeByGateway, and carried in PLACE_CHANGED events.
     */
    protected Place place;
    protected PairingId pairingId;
    /**
     * Latest place-by-gateway result; set by FindPlaceByGatewayRequestListener and read by the
     * already-paired and installed screens.
     */
    protected PlaceByGateway placeByGateway;
    /**
     * Progress notes from the listeners, appended one after another with no separators.
     */
    protected StringBuilder blePairingLog = new StringBuilder();
    /**
     * Code of the last message the handler saw, or -1 before any; proceedToHubPairedFragment also
     * writes HUB_PAIRING_COMPLETED here directly.
     */
    protected int PREVIOUS_STATE = -1;
    protected boolean goingToLocationSettings = false;

    protected boolean wifiAccessPointSet = false;

    /**
     * Each listener is created once per activity and reused by every retry. Being inner classes,
     * their callbacks read and write this activity's current fields.
     */
    protected UnPairGatewayRequestListener unPairGatewayRequestListener =
            new UnPairGatewayRequestListener();
    protected PairGatewayListener pairGatewayListener = new PairGatewayListener();
    protected FindPlaceByGatewayRequestListener findPlaceByGatewayRequestListener =
            new FindPlaceByGatewayRequestListener();

    /**
     * Message codes for handler. Codes with no case in its switch, such as CHECK_PERMISSIONS,
     * WIFI_CONNECTED or HUB_PAIRING_COMPLETED, only update PREVIOUS_STATE.
     */
    protected static final int BLE_AVAILABLE = 0;
    protected static final int CHECK_PERMISSIONS = 1;
    protected static final int PERMISSION_LOCATION_GRANTED = 2;
    protected static final int PERMISSION_LOCATION_NOT_GRANTED = 3;
    protected static final int HUB_FOUND = 4;
    protected static final int NETWORK_STATUS_NOT_CONNECTED = 5;
    protected static final int NETWORK_STATUS_CONNECTED = 6;
    protected static final int WIFI_POINTS_READ = 7;
    protected static final int WIFI_PASSWORD_ENTERED = 8;

    protected static final int WIFI_PASSWORD_SET = 9;
    protected static final int WIFI_CONNECTED = 10;
    protected static final int WIFI_CONNECTION_FAILED = 11;
    protected static final int WIFI_CONNECTION_ESTABLISHED = 12;

    protected static final int BLE_NOT_AVAILABLE = 13;
    protected static final int BLUETOOTH_ENABLED = 14;
    protected static final int BLUETOOTH_NOT_ENABLED = 15;
    protected static final int LOCATION_ENABLED = 16;
    protected static final int LOCATION_NOT_ENABLED = 17;
    protected static final int CONNECTED_TO_HUB = 18;
    protected static final int PAIRING_ID_READ = 19;
    protected static final int HUB_ALREADY_PAIRED = 20;
    protected static final int WIFI_SELECTED = 21;
    protected static final int HUB_PAIRING_COMPLETED = 22;
    protected static final int REQUEST_ENABLE_BT = 10;

    /**
     * Built without a looper argument, so it runs on the thread that constructs the activity, the
     * main thread, where the fragment transactions must happen.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Recorded before the running check, so a message dropped because the activity is
            // stopped or finishing still becomes the previous state.
            PREVIOUS_STATE = msg.what;
            if (!mIsRunning || isFinishing()) {
                return;
            }
            // Successes walk Bluetooth, then the location permission, then location services, then
            // the hub search. Each of BLE_NOT_AVAILABLE, BLUETOOTH_NOT_ENABLED,
            // PERMISSION_LOCATION_NOT_GRANTED and LOCATION_NOT_ENABLED leaves for the non-BLE
            // installation.
            switch (msg.what) {
                case BLE_AVAILABLE:
                    proceedToEnableBluetoothFragment();
                    break;
                case PERMISSION_LOCATION_GRANTED:
                    proceedToEnableLocationFragment();
                    break;
                case PERMISSION_LOCATION_NOT_GRANTED:
                    proceedToNonBleInstallation();
                    break;
                case BLE_NOT_AVAILABLE:
                    proceedToNonBleInstallation();
                    break;
                case BLUETOOTH_ENABLED:
                    proceedToLocationPermissionFragment();
                    break;
                case BLUETOOTH_NOT_ENABLED:
                    proceedToNonBleInstallation();
                    break;
                case HUB_FOUND:
                    proceedToConnectHubFragment();
                    break;
                case CONNECTED_TO_HUB:
                    proceedToNetworkStatusCheckFragment();
                    break;
                // A hub not yet on Wi-Fi gets an access-point scan for the user to choose from; a
                // connected hub goes straight to registration.
                case NETWORK_STATUS_NOT_CONNECTED:
                    readWifiAccessPoints();
                    break;
                case NETWORK_STATUS_CONNECTED:
                    proceedToRegisterHubFragment();
                    break;
                case WIFI_POINTS_READ:
                    proceedToConnectToNetworkFragment();
                    break;
                case WIFI_PASSWORD_ENTERED:
                    proceedToWifiSettingProgressFragment();
                    break;
                case WIFI_SELECTED:
                    proceedToEnterPasswordFragment();
                    break;
                case PAIRING_ID_READ:
                    findPlaceByGateWay();
                    break;
                case HUB_ALREADY_PAIRED:
                    proceedToHubAlreadyPairedFragment();
                    break;
                case LOCATION_ENABLED:
                    proceedToSearchHubFragment();
                    break;
                case LOCATION_NOT_ENABLED:
                    proceedToNonBleInstallation();
                    break;
            }
        }
    };

    protected abstract void enableBluetooth();
    protected abstract void readWifiAccessPoints();
    protected abstract void checkLocationPermission();
    protected abstract void findPlaceByGateWay();
    protected abstract void pairGateway();
    protected abstract void unPairGateway();
    protected abstract void checkLocationEnabled();
    protected abstract void initiateHubSearch();
    /**
     * Builds a plain Message carrying only what, for use with handler; it is created directly
     * rather than taken from the message pool.
     */
    protected Message getMessageObject(int what) {
        Message msg = new Message();
        msg.what = what;
        return msg;
    }

    /**
     * Hands over to InstallHubInApModeActivity with place under the "place" extra. The
     * no-animation flag and overridePendingTransition(0, 0) suppress both transitions, and finish
     * removes this activity so back does not return to it.
     */
    protected void proceedToNonBleInstallation() {
        Intent v2Intent = new Intent(this, InstallHubInApModeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("place", place);
        v2Intent.putExtras(bundle);
        v2Intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(v2Intent);
        overridePendingTransition(0, 0);
        finish();
    }

    protected void proceedToSearchHubFragment() {
        installV1HubLayout.setVisibility(View.VISIBLE);
        // The fragment swap is posted, while the analytics call and initiateHubSearch run at once,
        // so the search starts before the link-button prompt is committed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, true,
                        "Press the link button on the back of the Hub", null);
                fragmentManager.beginTransaction()
                        .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
                fragmentManager.executePendingTransactions();
            }
        });

        AppAnalytics.sendScreenView(this, getString(R.string.ble_search_hub_screen));
        initiateHubSearch();
    }

    /**
     * Shows the registering screen, then after WAITING_PERIOD reads the hub's pairing id; the
     * PAIRING_ID_READ case then starts the place lookup.
     */
    protected void proceedToRegisterHubFragment() {

        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.GONE);
            final InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false,
                    "Hub connected", "Registering Hub");
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_registering_screen));
        }

        // Scheduled even when the screen change was skipped, so the running and finishing state is
        // checked again when it fires.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && !isFinishing()) {
                    wallyBleManager.readPairingId();
                }
            }
        }, WAITING_PERIOD);
    }

    /**
     * Shows the registering screen and, on the next handler pass, starts an unpair; once that
     * succeeds, its listener goes on to pairing.
     */
    protected void proceedToRegisteringHubFragment() {
        if (mIsRunning) {
            installV1HubLayout.setVisibility(View.GONE);
            final InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false,
                    "Registering Hub", "");
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_registering_screen));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && !isFinishing()) {
                    unPairGateway();
                }
            }
        });
    }

    /**
     * Shows the connected status, then after WAITING_PERIOD reads the hub's network status, whose
     * outcome the two NETWORK_STATUS cases handle.
     */
    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    protected void proceedToNetworkStatusCheckFragment() {
        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.GONE);

            StringBuilder statusBuilder = new StringBuilder();
            statusBuilder.append("Connected to Hub");

            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false, statusBuilder.toString(),
                    "Checking network connection...");
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_hub_found_screen));
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && !isFinishing()) {
                    wallyBleManager.readNetworkStatus();
                }
            }
        }, WAITING_PERIOD);
    }

    protected void proceedToConnectToNetworkFragment() {
        if (mIsRunning && !isFinishing()) {
            // This local variable shadows the network field and only serves as the "Other" choice.
            // It is added unless networkList already contains an equal entry, so repeated
            // WIFI_POINTS_READ messages add it once.
            Network network = new Network();
            network.setSsid("Other");
            if (!networkList.contains(network)) {
                networkList.add(network);
            }
            installV1HubLayout.setVisibility(View.GONE);
            ConnectToNetworkFragment connectToNetworkFragment = (ConnectToNetworkFragment)
                    fragmentManager.findFragmentByTag("ConnectToNetworkFragment");

            // A list screen already present is updated in place rather than replaced, so a second
            // scan refreshes the visible list.
            if (connectToNetworkFragment == null) {
                connectToNetworkFragment = ConnectToNetworkFragment.newInstance(networkList);
                //Show this screen without back stack
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, connectToNetworkFragment, "ConnectToNetworkFragment").commit();
                fragmentManager.executePendingTransactions();

            } else {
                connectToNetworkFragment.setNetworks(networkList);
            }

            AppAnalytics.sendScreenView(this, getString(R.string.ble_wifi_list_screen));

        }
    }

    protected void proceedToEnterPasswordFragment() {

        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.GONE);

            // The password screen goes on the back stack, so back returns to the network list.
            EnterPasswordFragment enterPasswordFragment = EnterPasswordFragment.newInstance(network.getSsid());
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, enterPasswordFragment, "EnterPasswordFragment")
                    .addToBackStack(null)
                    .commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_wifi_password_screen));
        }
    }

    protected void proceedToWifiSettingProgressFragment() {
        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.GONE);
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false,
                    "Network selected", "Connecting to " + network.getSsid());
            // Pops the password screen first, so back from the connecting screen does not return
            // to it.
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_wifi_connecting_screen));
        }

        // Writes the chosen network and password to the hub after WAITING_PERIOD; the write only
        // happens if the activity is still running.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && !isFinishing()) {
                    wallyBleManager.writeWifiaccessPoint(network, networkPassword);
                }
            }
        }, WAITING_PERIOD);
    }

    @TargetApi(VERSION_CODES.JELLY_BEAN_MR2)
    protected void proceedToConnectHubFragment() {

        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.GONE);

            StringBuilder statusBuilder = new StringBuilder();
            statusBuilder.append("Found Hub");

            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false, statusBuilder.toString(),
                    "Connecting to Hub...");
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_hub_found_screen));
        }

        if (mIsRunning && !isFinishing()) {
            // The background step is empty. The task only defers connectToHub to onPostExecute,
            // which runs on the main thread after this method and its screen change have returned.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    wallyBleManager.connectToHub(hub);

                }
            }.execute();
        }
    }

    /**
     * Shows a loading screen, and 200 ms later enableBluetooth runs without a running check; the
     * BLUETOOTH cases take the result from there.
     */
    protected void proceedToEnableBluetoothFragment() {
        if (mIsRunning && !isFinishing()) {
            installV1HubLayout.setVisibility(View.VISIBLE);

            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false, "Loading...", null);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_bluetooth_permission_screen));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enableBluetooth();
            }
        }, 200);

    }

    /**
     * Same loading-then-step pattern, this time for the location permission check, whose outcome
     * the PERMISSION_LOCATION cases handle.
     */
    protected void proceedToLocationPermissionFragment() {
        if (mIsRunning && !isFinishing()) {
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false, "Loading...", null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_location_permission_screen));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationPermission();
            }
        }, 200);
    }

    /**
     * Loading screen, then the location-services check after 200 ms; LOCATION_ENABLED leads to the
     * hub search.
     */
    protected void proceedToEnableLocationFragment() {
        if (mIsRunning && !isFinishing()) {
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, false, "Loading...", null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_location_enable_request_screen));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocationEnabled();
            }
        }, 200);
    }

    /**
     * Prompts for the link button and repeats the place lookup after 5 s.
     * FindPlaceByGatewayRequestListener sends every failure here, so the lookup repeats about
     * every 5 s plus request time until it succeeds or the activity stops running.
     */
    protected void proceedToPressLinkToContinueFragmentToFindGateway() {
        if (mIsRunning && !isFinishing()) {
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, true,
                    "To continue, press the Link button on the back of the Hub again.", null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_search_hub_screen));
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning && !isFinishing()) {
                    findPlaceByGateWay();
                }
            }
        }, 5000);
    }

    /**
     * Prompt after a 409 from the pair call. pairGateway is tried again after WAITING_PERIOD, so
     * if each try returns 409, the call repeats about every 200 ms plus request time until a try
     * succeeds or fails with another status.
     */
    protected void proceedToPressLinkToContinueFragmentToPairGateway() {
        if (mIsRunning && !isFinishing()) {
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, true,
                    "To continue, press the Link button on the back of the Hub again.", null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_trust_button_pair_screen));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pairGateway();
            }
        }, WAITING_PERIOD);
    }

    /**
     * Prompt after a 403 from the unpair call; the same 200 ms retry loop follows, calling
     * unPairGateway.
     */
    protected void proceedToPressLinkToContinueFragmentToUnPairGateway() {
        if (mIsRunning && !isFinishing()) {
            InstallHubProgressFragment installHubProgressFragment = InstallHubProgressFragment.newInstance(true, true,
                    "To continue, press the Link button on the back of the Hub again.", null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, installHubProgressFragment, "InstallHubProgressFragment").commit();
            fragmentManager.executePendingTransactions();
            AppAnalytics.sendScreenView(this, getString(R.string.ble_trust_button_unpair_screen));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unPairGateway();
            }
        }, WAITING_PERIOD);
    }

    /**
     * The text depends on the account. If WallyUtil finds the hub on the same account, the screen
     * names the old property label and the new place label and warns that the old configuration
     * will be lost; otherwise it names another user. Each branch sends its own analytics screen.
     */
    protected void proceedToHubAlreadyPairedFragment() {
        if (mIsRunning && !isFinishing()) {
            HubAlreadyPairedFragment hubAlreadyPairedFragment = null;
            if (WallyUtil.getInstance().isHubPairedToSameAccount(placeByGateway, place)) {
                String oldPropertyName = placeByGateway.getPlace().getLabel();
                String newPlace = place.getLabel();
                hubAlreadyPairedFragment = HubAlreadyPairedFragment.newInstance(
                        "This Hub is currently registered to your " + oldPropertyName + " property."
                        , "Continuing will remove the Hub from that property and add it to " +
                                newPlace + "."
                        , "Caution: All of the Hub and sensor configurations at " + oldPropertyName + " will be lost.");
                AppAnalytics.sendScreenView(this, getString(R.string.ble_move_hub_p2p_confirmation_screen));
            } else {
                hubAlreadyPairedFragment = HubAlreadyPairedFragment.newInstance("This Hub is currently registered to another user.",
                        "Continuing will remove the Hub from the previous user and add it to your account.", null);
                AppAnalytics.sendScreenView(this, getString(R.string.ble_move_hub_a2a_confirmation_screen));
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, hubAlreadyPairedFragment, "HubAlreadyPairedFragment").commit();
            fragmentManager.executePendingTransactions();
        }
    }

    protected void proceedToHubPairedFragment() {
        // Set outside the running check, so the completed state is recorded even when the screen
        // is not shown.
        PREVIOUS_STATE = HUB_PAIRING_COMPLETED;
        if (mIsRunning && !isFinishing()) {
            HubInstalledFragment hubInstalledFragment;
            // Ids compare case-insensitively, so "ABC" and "abc" count as the same place and give
            // the connected-to-network text. A null placeByGateway or null place in it gives the
            // added-to text with place's label.
            if (placeByGateway != null && placeByGateway.getPlace() != null && placeByGateway.getPlace().getId().equalsIgnoreCase(place.getId())) {
                hubInstalledFragment = HubInstalledFragment.newInstance("Your Hub has been connected to network.");
                AppAnalytics.sendScreenView(this, getString(R.string.ble_hub_installed_screen));
            } else {
                hubInstalledFragment = HubInstalledFragment.newInstance(
                        "Your Hub has been added to " + place.getLabel());
                AppAnalytics.sendScreenView(this, getString(R.string.ble_hub_reconnected_screen));
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, hubInstalledFragment, "HubInstalledFragment").commit();
            fragmentManager.executePendingTransactions();
            // BLE is shut down only on this path, after the installed screen is committed.
            wallyBleManager.quitBle();
        }
    }

    /**
     * Handles the unpair call. A 403 leads to the link-button prompt and its 200 ms retry; success
     * moves straight on to pairing.
     */
    class UnPairGatewayRequestListener implements RequestListener<Response> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {

            if (spiceException instanceof NoNetworkException) {
                // NoNetworkException is also posted on the bus. The status code is still checked
                // below, so the retry follows as well.
                BusProvider.getInstance().post(spiceException);
            }
            // Any status other than 403 takes the 5 s retry branch below.
            int statusCode = NetworkUtil.getStatusCode(spiceException);
            if (statusCode == 403) {
                blePairingLog.append("Waiting for trust button event to unpair");
                proceedToPressLinkToContinueFragmentToUnPairGateway();
            } else {
                // Any other failure (a server error, no network) goes to Crashlytics, and the
                // unpair is tried again after 5 s while the activity is running.
                Crashlytics.logException(spiceException);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRunning) {
                            unPairGateway();
                        }
                    }
                }, 5000);
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            blePairingLog.append("Unpaired.");
            pairGateway();
        }
    }

    /**
     * Handles the pair call by status. A 404 is logged, shows a toast outside prod builds, and
     * retries after 5 s. A 409 shows the link-button prompt with its 200 ms retry. Any other
     * status retries after 5 s.
     */
    class PairGatewayListener implements RequestListener<Response> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {

            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
            int statusCode = NetworkUtil.getStatusCode(spiceException);
            if (statusCode == 404) {
                blePairingLog.append("Hub not found??? 404 status in pair call!");
                Crashlytics.logException(spiceException);
                if (!WallyUtil.getInstance().isProdBuild()) {

                    if (mIsRunning) {
                        // The toast names the environment stored in preferences, falling back to a
                        // single space when none is stored.
                        Toast.makeText(InstallHubActivityHelper.this, "Hub not found"
                                + " on " + PreferenceUtil.getInstance().
                                getString(WallyApplication.getAppContext(), "environment", " ") + " environment", Toast.LENGTH_SHORT).show();
                    }

                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRunning) {
                            pairGateway();
                        }
                    }
                }, 5000);
            } else if (statusCode == 409) {
                if (mIsRunning) {
                    blePairingLog.append("Waiting for trust event to pair");
                    proceedToPressLinkToContinueFragmentToPairGateway();
                }
            } else {
                // Any other failure (a server error, no network) goes to Crashlytics, and the
                // pair call is tried again after 5 s while the activity is running.
                Crashlytics.logException(spiceException);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRunning) {
                            pairGateway();
                        }
                    }
                }, 5000);
            }

        }

        @Override
        public void onRequestSuccess(Response response) {
            ((WallyApplication) getApplicationContext()).playSound(WallyApplication.SOUND_SUCCESS);
            // Shows the installed screen first, then posts PLACE_CHANGED with place's id on the
            // bus.
            proceedToHubPairedFragment();
            Event event = new Event(EventType.PLACE_CHANGED, place.getId());
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Resolves where the gateway is registered once PAIRING_ID_READ starts the lookup.
     */
    class FindPlaceByGatewayRequestListener implements RequestListener<PlaceByGateway> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {

            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
            // Both branches show the same link-button prompt with its 5 s lookup retry; a 409 only
            // adds a log note.
            int statusCode = NetworkUtil.getStatusCode(spiceException);
            if (statusCode == 409) {
                blePairingLog.append("Waiting for trust button event to find place by gateway");
                proceedToPressLinkToContinueFragmentToFindGateway();
            } else {
                proceedToPressLinkToContinueFragmentToFindGateway();
            }
        }

        @Override
        public void onRequestSuccess(PlaceByGateway placeGateway) {
            // A null result is logged and pairing proceeds. An unpaired hub goes to pairing. A hub
            // paired to this same place skips pairing and reports success. A hub paired elsewhere
            // asks the user to confirm the move.
            if (placeGateway != null) {
                placeByGateway = placeGateway ;
                if (placeByGateway.getPaired()) {
                    if (WallyUtil.getInstance().isHubPairedToSamePlace(placeGateway, place)) {
                        proceedToHubPairedFragment();
                        Event event = new Event(EventType.PLACE_CHANGED, place.getId());
                        BusProvider.getInstance().post(event);
                    } else {
                        // Calls handleMessage directly instead of sending, so the already-paired
                        // screen is built synchronously and PREVIOUS_STATE updates at once.
                        handler.handleMessage(getMessageObject(HUB_ALREADY_PAIRED));
                    }
                } else {
                    pairGateway();
                }
            } else {
                Crashlytics.logException(new Exception("Place by gateway response is null!"));
                pairGateway();
            }
        }
    }

    /**
     * Switches the default adapter on or off. Both calls return once the change has started,
     * before the adapter has finished changing state.
     */
    protected void turnBluetoothState(boolean enable) {
        if (enable) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }
}
