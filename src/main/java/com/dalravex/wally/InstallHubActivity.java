/*
 * Runs hub setup for a place, mostly over Bluetooth LE. It checks whether the device is ready,
 * opens the matching setup step, then turns each hub callback (hub found, connected, pairing id,
 * Wi-Fi list, access point status, network status) into a state message for the shared handler,
 * which the inherited helper code maps to the next step. Shared state such as hub, pairingId,
 * network, networkPassword, wifiAccessPointSet, PREVIOUS_STATE and blePairingLog is inherited.
 * onResume starts or replays the flow, delayed reads poll the hub every WAITING_PERIOD, and onStop
 * reports an unfinished setup and closes the BLE manager.
 */
package com.dalravex.wally;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.exceptions.HubInstallationFailedException;
import com.dalravex.wally.fragments.addhub.ConnectToNetworkFragment;
import com.dalravex.wally.fragments.addhub.EnterPasswordFragment;
import com.dalravex.wally.fragments.addhub.HubAlreadyPairedFragment;
import com.dalravex.wally.fragments.addhub.HubInstalledFragment;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstallHubActivity extends InstallHubActivityHelper implements
        WallyBleManager.WallyBleCallBack,
        HubAlreadyPairedFragment.OnHubAlreadyPairedFragmentInteractionListener,
        HubInstalledFragment.OnHubInstalledFragmentInteractionListener,
        ConnectToNetworkFragment.OnConnectToNetworkFragmentInteractionListener,
        EnterPasswordFragment.OnEnterPasswordFragmentInteractionListener{

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar up arrow acts like the back key and returns true so the item counts as
        // handled.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        place = (Place) getIntent().getExtras().getSerializable("place");
        // A missing place, or one with a null or empty id, ends the activity, since every server
        // call below needs place.getId().
        if(place == null || place.getId() == null || place.getId().length() == 0){
            finish();
        }
        setContentView(R.layout.activity_install_hub);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.add_a_hub));
        }
        // The screen stays on while this window is visible, so the device does not sleep during
        // the multi-step BLE exchange.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentManager = getSupportFragmentManager();

        installV1HubLayout = findViewById(R.id.activity_install_hub_v1_hub);
        // The v1 hub option skips the Bluetooth readiness checks and goes straight to the non-BLE
        // setup.
        installV1HubLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToNonBleInstallation();
            }
        });
    }

    /**
     * The readiness check runs in the background and its result code picks the next screen: 0
     * searches for the hub, 1 uses non-BLE setup, 2 asks to enable Bluetooth, 3 asks for location
     * permission, 4 asks to enable location, and any other code falls back to non-BLE setup.
     */
    private void startPairingProcess(){
        new AsyncTask<Void, Void, Integer>(){

            @Override
            protected Integer doInBackground(Void... params) {
                return WallyBleUtil.allReadyForBlePairing(InstallHubActivity.this);
            }

            @Override
            protected void onPostExecute(Integer in) {
                // A result that arrives while mIsRunning is false is dropped, so no screen change
                // is attempted.
                if(mIsRunning) {
                    switch (in) {
                        case 0:
                            proceedToSearchHubFragment();
                            break;
                        case 1:
                            proceedToNonBleInstallation();
                            break;
                        case 2:
                            proceedToEnableBluetoothFragment();
                            break;
                        case 3:
                            proceedToLocationPermissionFragment();
                            break;
                        case 4:
                            proceedToEnableLocationFragment();
                            break;
                        default:
                            proceedToNonBleInstallation();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void initiateHubSearch() {
        wallyBleManager = WallyBleManager.getInstance(this);
        // The callback is registered before discovery starts, so onWallyHubFound and the later
        // notifications reach this activity.
        wallyBleManager.initiateBleService(this);
        wallyBleManager.setWallyBleCallBack(this);
        wallyBleManager.discoverWallyHub(this);
    }

    @Override
    protected void pairGateway() {
        if(mIsRunning) {
            // Pairing uses the place id from the intent and the pairing id that
            // onPairingIdNotified stored; the outcome goes to pairGatewayListener.
            ServiceManager.getInstance().pairGateway(pairGatewayListener, place.getId(), pairingId.getPairingId());
        }
    }

    @Override
    protected void readWifiAccessPoints(){
        // The read is delayed by WAITING_PERIOD and targets the hub stored by onWallyHubFound; the
        // list comes back through onWifiAccessPointsListNotified.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mIsRunning) {
                    wallyBleManager.readWifiAccessPoints(hub);
                }
            }
        }, WAITING_PERIOD);
    }

    @Override
    protected void unPairGateway() {
        if(mIsRunning) {
            ServiceManager.getInstance().unPairGateway(unPairGatewayRequestListener, pairingId.getPairingId());
        }
    }

    @Override
    public void onConnectToNetworkFragmentInteraction(Network network, String pwd, boolean enterManually) {
        // The chosen network is stored first, because a later bad-SSID alert reads its SSID.
        // Calling handleMessage directly runs the state change now on this thread instead of
        // queueing it.
        this.network = network;
        // There are three outcomes: a manually entered network uses the given password, an open
        // network (null or empty security list, or a first entry equal to "none" ignoring case)
        // uses an empty password, and any other network goes to WIFI_SELECTED so a password can be
        // entered.
        if(enterManually) {
            networkPassword = pwd;
            handler.handleMessage(getMessageObject(WIFI_PASSWORD_ENTERED));
        }else if(network.getSecurity() == null
                || network.getSecurity().size() == 0
                || network.getSecurity().get(0).equalsIgnoreCase("none")){
            networkPassword = "";
            handler.handleMessage(getMessageObject(WIFI_PASSWORD_ENTERED));
        }else{
            handler.handleMessage(getMessageObject(WIFI_SELECTED));
        }
    }

    @Override
    public void OnEnterPasswordFragmentInteraction(String password) {
        this.networkPassword = password;
        handler.handleMessage(getMessageObject(WIFI_PASSWORD_ENTERED));
    }

    @Override
    public void onHubInstalledFragmentInteraction(HubInstalledFragment.ACTION actionPerformed) {
        // Every action from the installed screen ends the activity.
        finish();
    }

    @Override
    protected void findPlaceByGateWay() {
        if(mIsRunning) {
            ServiceManager.getInstance().findPlaceByGateway(findPlaceByGatewayRequestListener, pairingId.getPairingId());
        }
    }

    @Override
    protected void enableBluetooth() {
        try {
            // If the Bluetooth check throws, Bluetooth is treated as off and the system enable
            // prompt is shown.
            if (WallyBleUtil.isBluetoothEnabled(this)) {
                handler.handleMessage(getMessageObject(BLUETOOTH_ENABLED));
            } else {
                requestToEnableBluetooth();
            }
        }catch (Exception e){
            requestToEnableBluetooth();
        }
    }

    @Override
    protected void checkLocationPermission() {
        try {
            // If the permission check throws, the code falls back to asking for the permissions.
            boolean locationPermissionGranted = WallyBleUtil.isLocationPermissionGranted(this);
            if (locationPermissionGranted) {
                handler.handleMessage(getMessageObject(PERMISSION_LOCATION_GRANTED));
            } else {
                requestLocationPermission();
            }
        }catch (Exception e){
            requestLocationPermission();
        }
    }

    private void requestLocationPermission(){
        // Both location permissions are requested if either is missing. If both are already
        // granted, nothing is requested and no message is posted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void checkLocationEnabled() {

        // The dialog cannot be dismissed by tapping outside it. OK opens the system location
        // settings and sets goingToLocationSettings, so onResume continues the flow on return.
        // Cancel posts LOCATION_NOT_ENABLED.
        if (WallyBleUtil.isLocationEnabled(this)) {
            handler.handleMessage(getMessageObject(LOCATION_ENABLED));
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Enable Location service");
            dialog.setMessage("Google's Location service allows the app to find " +
                    "and connect to your Hub over Bluetooth. "
                    + "Please enable Location services for a better setup experience.");
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.l_ok), new DialogInterface.OnClickListener() {
                //This is to handle Location Setting

                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    goingToLocationSettings = true;
                }
            });
            dialog.setNegativeButton(getString(R.string.l_cancel), new DialogInterface.OnClickListener() {
                //This is to handle Location Setting

                public void onClick(DialogInterface dialogInterface, int i) {
                    handler.handleMessage(getMessageObject(LOCATION_NOT_ENABLED));
                }
            });
            dialog.show();
        }
    }

    private void requestToEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any non-empty grantResults array posts PERMISSION_LOCATION_GRANTED; the request code and
        // the individual grant values are not checked here. An empty array, which Android delivers
        // when the request is interrupted, posts PERMISSION_LOCATION_NOT_GRANTED.
        if(grantResults.length > 0){
            handler.handleMessage(getMessageObject(PERMISSION_LOCATION_GRANTED));
        }else{
            handler.handleMessage(getMessageObject(PERMISSION_LOCATION_NOT_GRANTED));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are passed only to the superclass.
        if(requestCode == REQUEST_ENABLE_BT){
            if(resultCode == Activity.RESULT_OK){
                handler.handleMessage(getMessageObject(BLUETOOTH_ENABLED));
            }else{
                handler.handleMessage(getMessageObject(BLUETOOTH_NOT_ENABLED));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from location settings takes priority. Otherwise a saved PREVIOUS_STATE is
        // replayed, and -1 (the value onStop leaves) starts from the readiness check. Because
        // onResume also runs after onCreate, a first launch starts the pairing process here.
        if(goingToLocationSettings){
            goingToLocationSettings = false;
            handler.handleMessage(getMessageObject(PERMISSION_LOCATION_GRANTED));
        }else if(PREVIOUS_STATE != -1){
            handler.handleMessage(getMessageObject(PREVIOUS_STATE));
        }else {
            startPairingProcess();
        }
    }

    @Override
    public void onWallyHubFound(BluetoothDevice hubDevice) {
        blePairingLog.append(System.getProperty("line.separator"));
        // The hub may be null; it is still stored and HUB_FOUND is still posted, with only the log
        // line skipped.
        if(hubDevice != null) {
            blePairingLog.append("Hub found : " + hubDevice.getName());
        }

        // A newly found hub has no access point set yet, so later not-connected statuses report a
        // failure instead of polling.
        wifiAccessPointSet = false;
        hub = hubDevice;
        handler.handleMessage(getMessageObject(HUB_FOUND));
    }

    @Override
    public void onHubConnected(){
        blePairingLog.append(System.getProperty("line.separator"));
        blePairingLog.append("Hub connected");
        handler.handleMessage(getMessageObject(CONNECTED_TO_HUB));
    }

    @Override
    public void onFirmwareVersionNotified(FirmwareVersion firmwareVersion) {
        blePairingLog.append(System.getProperty("line.separator"));
        blePairingLog.append("firmware version : " + firmwareVersion.getFirmwareVersion());
    }

    @Override
    public void onPairingIdNotified(PairingId pairingId) {
        blePairingLog.append(System.getProperty("line.separator"));
        blePairingLog.append("Pairing Id : " + pairingId.getPairingId());
        // The pairing id is stored before PAIRING_ID_READ is handled, because the gateway lookup
        // and the pair and unpair calls read it.
        this.pairingId = pairingId;
        handler.handleMessage(getMessageObject(PAIRING_ID_READ));

    }

    @Override
    public void onNetworkStatusNotified(NetworkStatus networkStatus) {
        if(networkStatus != null) {
            blePairingLog.append(System.getProperty("line.separator"));
            blePairingLog.append(networkStatus.getNetworkStatus().getUSerMessage());
        }
        // A connected status finishes this step. Otherwise, once onWifiAccessPointSet has set the
        // flag, the status is read again after WAITING_PERIOD until it reports connected; before
        // that, a not-connected status is reported at once.
        if(networkStatus != null && networkStatus.getNetworkStatus() == NetworkStatus.NETWORK_STATUS.NETWORK_CONNECTED){
            handler.handleMessage(getMessageObject(NETWORK_STATUS_CONNECTED));
        }else{
            if (wifiAccessPointSet) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wallyBleManager.readNetworkStatus();
                    }
                }, WAITING_PERIOD);
            }else {
                handler.handleMessage(getMessageObject(NETWORK_STATUS_NOT_CONNECTED));
            }
        }
    }

    @Override
    public void onWifiAccessPointsListNotified(List<Network> accessPoints) {

        // The list is used only while the flow is in NETWORK_STATUS_NOT_CONNECTED,
        // WIFI_POINTS_READ or WIFI_SELECTED; in any other state the notification is ignored.
        if(PREVIOUS_STATE == NETWORK_STATUS_NOT_CONNECTED ||
                PREVIOUS_STATE == WIFI_POINTS_READ ||
                PREVIOUS_STATE == WIFI_SELECTED) {
            blePairingLog.append(System.getProperty("line.separator"));
            blePairingLog.append("wifi list notified - " + ((accessPoints != null) ? accessPoints.size() : 0));
            // A fresh list means no access point has been set, so the network-status polling
            // stops.
            wifiAccessPointSet = false;
            // The existing list object is cleared and refilled rather than replaced.
            if (networkList != null) {
                networkList.clear();
            } else {
                networkList = new ArrayList<>();
            }
            networkList.ensureCapacity(accessPoints.size());
            networkList.addAll(accessPoints);

            // Strongest signal first
            Collections.sort(networkList, new Comparator<Network>() {
                @Override
                public int compare(Network lhs, Network rhs) {

                    int result;
                    // Signal levels are parsed as integers, and the higher number sorts first,
                    // e.g. "-40" before "-70"; equal levels compare as 0. A network whose level is
                    // missing sorts after those with one.
                    if (lhs == null || lhs.getSignalLevel() == null || lhs.getSignalLevel().length() <= 0) {
                        result = (rhs == null || rhs.getSignalLevel() == null || rhs.getSignalLevel().length() <= 0) ? 0 : 1;
                    } else if (rhs == null || rhs.getSignalLevel() == null || rhs.getSignalLevel().length() <= 0) {
                        result = -1;
                    } else {
                        result = Integer.compare(Integer.parseInt(rhs.getSignalLevel()), Integer.parseInt(lhs.getSignalLevel()));
                    }
                    return result;
                }
            });

            // In WIFI_SELECTED the list is posted only if the Wi-Fi list screen is still showing;
            // otherwise it is sorted in place and no message is sent.
            if(PREVIOUS_STATE == NETWORK_STATUS_NOT_CONNECTED ||
                    PREVIOUS_STATE == WIFI_POINTS_READ || isOnWifiListScreen()){
                handler.handleMessage(getMessageObject(WIFI_POINTS_READ));
            }

            // Refresh the list while it is still on screen
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Because && binds tighter than ||, this reads as WIFI_POINTS_READ, or
                    // WIFI_SELECTED while the list screen is showing. Each pass sets a new 30000
                    // ms (30 s) timer, so the list keeps refreshing while either case holds.
                    if (PREVIOUS_STATE == WIFI_POINTS_READ ||
                            PREVIOUS_STATE == WIFI_SELECTED && isOnWifiListScreen()) {
                        readWifiAccessPoints();
                    }
                }
            }, 30000);
        }
    }

    private boolean isOnWifiListScreen(){
        // The list screen counts as showing only when the back stack is empty and a fragment
        // tagged "ConnectToNetworkFragment" is attached.
        return ((fragmentManager != null) && fragmentManager.getBackStackEntryCount() == 0
                && fragmentManager.findFragmentByTag("ConnectToNetworkFragment") != null);
    }

    @Override
    public void onWifiAccessPointSet() {
        blePairingLog.append(System.getProperty("line.separator"));
        blePairingLog.append("Wifi access point set.");
        // Setting this flag makes onNetworkStatusNotified keep polling instead of reporting not
        // connected. The access point status is first read after WAITING_PERIOD.
        wifiAccessPointSet = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mIsRunning) {
                    wallyBleManager.readAccessPointStatus();
                }
            }
        }, WAITING_PERIOD);
    }

    @Override
    public void onAccessPointStatusNotified(AccessPointStatus accessPointStatus){
        AccessPointStatus.WIFI_STATUS status = accessPointStatus.getWifiStatus();
        blePairingLog.append(System.getProperty("line.separator"));
        blePairingLog.append(status.getUSerMessage()+ " ssid : "+accessPointStatus.getSsid());
        // Connected moves on to reading the network status, connecting or none reads the access
        // point status again after WAITING_PERIOD, and a wrong password or bad SSID shows an alert
        // and returns to the network choice through NETWORK_STATUS_NOT_CONNECTED. Any other status
        // schedules no further read.
        switch (status){
            case WIFI_CONNECTED:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mIsRunning) {
                            wallyBleManager.readNetworkStatus();
                        }
                    }
                }, WAITING_PERIOD);
                break;
            case WIFI_CONNECTING:
            case WIFI_NONE:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mIsRunning) {
                            wallyBleManager.readAccessPointStatus();
                        }
                    }
                }, WAITING_PERIOD);
                break;
            case WIFI_ERROR_PASSWORD:
                new AlertDialog.Builder(this)
                        .setMessage("Incorrect wifi password, please try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Do nothing, alert will go away.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                handler.handleMessage(getMessageObject(NETWORK_STATUS_NOT_CONNECTED));
                break;
            case WIFI_ERROR_BAD_SSID:
                // The SSID in the message comes from the network stored by
                // onConnectToNetworkFragmentInteraction.
                new AlertDialog.Builder(this)
                        .setMessage("Couldn't find wifi "+network.getSsid()+". Please try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // Do nothing, alert will go away.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                handler.handleMessage(getMessageObject(NETWORK_STATUS_NOT_CONNECTED));
                break;
            default: break;
        }
    }

    @Override
    public void onError(final int errorCode, String errorMessage) {
        // Errors are written to the pairing log and acted on only while mIsRunning is set.
        if(mIsRunning) {
            blePairingLog.append(System.getProperty("line.separator"));
            blePairingLog.append(errorCode);
            blePairingLog.append(" - ");
            blePairingLog.append(errorMessage);
            // A read failure offers a Bluetooth reset, a hub disconnect offers one unless pairing
            // has already completed, and any other error code restarts from the readiness check.
            if(errorCode == WallyBleHelper.ERROR_CODE_READ_FAILURE){
                showResetBluetoothDialog();
            }else if(errorCode == WallyBleHelper.ERROR_CODE_HUB_DISCONNECTED){
                if (PREVIOUS_STATE != HUB_PAIRING_COMPLETED) {
                    showResetBluetoothDialog();
                }
            }else{
                startPairingProcess();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Reset turns off the default Bluetooth
     * adapter and reruns the readiness check; Cancel posts BLUETOOTH_NOT_ENABLED.
     */
    private void showResetBluetoothDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Reset bluetooth");
        builder.setCancelable(false);
        builder.setMessage("Resetting bluetooth will help the application to find the Hub and install it to your property.");
        builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BluetoothAdapter.getDefaultAdapter().disable();
                startPairingProcess();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                handler.handleMessage(getMessageObject(BLUETOOTH_NOT_ENABLED));
            }
        });
        builder.create().show();
    }

    @Override
    public void onHubAlreadyPairedFragmentInteraction(HubAlreadyPairedFragment.ACTION action) {
        // Both choices log an analytics button event first. Cancel ends the activity; continue
        // moves on to registering the hub.
        switch (action){
            case CANCEL:
                AppAnalytics.sendEvent(this,
                        getString(R.string.event_category_ui_action),
                        getString(R.string.event_ui_action_button_press),
                        getString(R.string.button_press_ble_unpair_hub_cancelled)
                );
                finish();
                break;
            case CONTINUE:
                AppAnalytics.sendEvent(this,
                        getString(R.string.event_category_ui_action),
                        getString(R.string.event_ui_action_button_press),
                        getString(R.string.button_press_ble_unpair_hub_confirmed)
                );
                proceedToRegisteringHubFragment();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A state other than HUB_PAIRING_COMPLETED or -1 means setup stopped partway, so the
        // pairing log is sent to Crashlytics as a HubInstallationFailedException and written to
        // logcat.
        if(PREVIOUS_STATE != HUB_PAIRING_COMPLETED && PREVIOUS_STATE != -1) {
            Exception exception = new HubInstallationFailedException(blePairingLog.toString());
            Crashlytics.logException(exception);
            Log.d("WallyBleHelper", "LOG : " + blePairingLog.toString());
        }
        // Unless pairing completed, the state is reset to -1, so the next onResume starts over
        // from the readiness check.
        if(PREVIOUS_STATE != HUB_PAIRING_COMPLETED) {
            PREVIOUS_STATE = -1;
        }
        // This runs only once a hub search has created the manager. Removing every handler
        // callback cancels pending delayed reads before the BLE connection is closed.
        if(wallyBleManager != null) {
            handler.removeCallbacksAndMessages(null);
            wallyBleManager.close(this);
        }
    }
}
