/*
 * Process-wide singleton that wraps WallyBleHelper. Its public methods forward scan, connect, read
 * and write requests to the helper, and the results come back later as local broadcasts. The inner
 * receiver decodes these broadcasts, mostly JSON parsed with Gson, and hands them to the single
 * registered WallyBleCallBack. Construction registers the receiver and creates a helper; close
 * releases both and clears the singleton so the next getInstance builds a new manager. Most
 * requests made while the helper is null report an error with code 0 instead of throwing, but
 * connectToHub and quitBle then do nothing. Events that arrive while no callback is set are
 * dropped, so set the callback before issuing requests.
 */
package com.dalravex.wally;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class WallyBleManager {

    /**
     * Null before the first getInstance and again after close.
     */
    private static WallyBleManager ourInstance = null;

    private WallyBleHelper wallyBleHelper = null;
    private WallyBleServiceReceiver wallyBleServiceReceiver = new WallyBleServiceReceiver();
    private WallyBleCallBack wallyBleCallBack;

    /**
     * The context only matters on the call that creates the instance; later calls ignore it.
     */
    public static WallyBleManager getInstance(Context context) {
        if(ourInstance == null)
        {
            ourInstance = new WallyBleManager(context);
        }
        return ourInstance;
    }

    /**
     * The receiver is registered before the helper is created, and the helper is created through
     * initiateBleService.
     */
    private WallyBleManager(Context context) {

        //register broadcast receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(wallyBleServiceReceiver, getWallyBleServiceIntentFilter());
        //iniate the ble service
        initiateBleService(context);
    }

    /**
     * Recreates the helper if close has cleared it, and registers the receiver again, so a scan
     * can start again and its results reach the callback.
     */
    public void discoverWallyHub(Context context)
    {
        // Close leaves the helper null and the receiver unregistered, so both are restored here
        // before scanning; found hubs arrive through the action_wally_ble_hub_list broadcast.
        if(wallyBleHelper == null)
        {
            //create object
            wallyBleHelper = new WallyBleHelper(context);
            LocalBroadcastManager.getInstance(context).registerReceiver(wallyBleServiceReceiver, getWallyBleServiceIntentFilter());
        }
        //start scanning
        wallyBleHelper.scanWallyHub();
    }

    public void connectToHub(BluetoothDevice bluetoothDevice)
    {
        // With no helper or a null device nothing happens and no error is reported; only a connect
        // call that returns false raises onError.
        if(isWallyBleHelperAlive() && bluetoothDevice != null)
        {
            if(!wallyBleHelper.connect(bluetoothDevice))
            {
                // Code 0 marks errors raised by this manager itself, unlike the codes that come
                // from the helper's error broadcast.
                onError(0, "Couldn't connect to device");
            }
        }
    }

    public void readNetworkStatus()
    {
        if (wallyBleHelper == null) {
            onError(0, "Ble helper is null!");
        } else {
            wallyBleHelper.readNetworkStatus();
        }
    }

    /**
     * The device is only checked for null and is not passed on; readApList works on the helper's
     * own connection, and the list arrives as action_ap_list_notified.
     */
    public void readWifiAccessPoints(BluetoothDevice bluetoothDevice)
    {
        if(wallyBleHelper == null || bluetoothDevice == null)
        {
            onError(0, "Couldn't read AP list from hub.");
        }
        else
        {
            wallyBleHelper.readApList();
        }
    }

    /**
     * Unlike close, this keeps the helper reference and the receiver registration.
     */
    public void quitBle()
    {
        if(wallyBleHelper != null)
        {
            wallyBleHelper.quitBle();
        }
    }

    /**
     * The chosen network and its pin go to the helper together; success or failure comes back as
     * the action_ap_set broadcast.
     */
    public void writeWifiaccessPoint(Network accessPoint, String pin)
    {
        if (wallyBleHelper == null) {
            onError(0, "Ble helper is null!");
        } else {
            wallyBleHelper.setAccessPoint(accessPoint, pin);
        }
    }

    public void readAccessPointStatus()
    {
        if (wallyBleHelper == null) {
            onError(0, "Ble helper is null!");
        } else {
            wallyBleHelper.readAccessPointStatus();
        }
    }

    public void readPairingId()
    {
        if (wallyBleHelper == null) {
            onError(0, "Ble helper is null!");
        } else {
            wallyBleHelper.readPairingId();
        }
    }

    /**
     * If the helper's close throws, the early return still runs the finally block, so the receiver
     * is unregistered and the singleton cleared, but the helper field is left set.
     */
    public void close(Context context)
    {
        try
        {
            if(wallyBleHelper != null)
            {
                wallyBleHelper.close();
                wallyBleHelper = null;
            }
        }
        catch (Exception ex)
        {
            return;
        }
        finally
        {
            //unregister broadcast receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(wallyBleServiceReceiver);
            // Clearing the singleton means the next getInstance builds a new manager, which
            // registers its receiver and creates a helper again.
            ourInstance = null;
        }
    }

    public void initiateBleService(Context context)
    {
        // A helper replaced here would keep its GATT connection open.
        if(wallyBleHelper != null)
        {
            wallyBleHelper.close();
        }
        // Any earlier helper has been closed above, so only this one stays live.
        wallyBleHelper = new WallyBleHelper(context);
    }

    public boolean isWallyBleHelperAlive()
    {
        if(wallyBleHelper != null)
        {
            return true;
        }
        return false;
    }

    //callback methods
    private void onWallyHubFound(BluetoothDevice bluetoothDevice)
    {
        // Each forwarder here drops its event when no callback has been set.
        if(wallyBleCallBack != null) wallyBleCallBack.onWallyHubFound(bluetoothDevice);
    }

    private void onHubConnected()
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onHubConnected();
    }

    private void onFirmwareVersionNotified(FirmwareVersion firmwareVersion)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onFirmwareVersionNotified(firmwareVersion);
    }

    private void onPairingIdNotified(PairingId pairingId)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onPairingIdNotified(pairingId);
    }

    private void onNetworkStatusNotified(NetworkStatus networkStatus)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onNetworkStatusNotified(networkStatus);
    }

    private void onWifiAccessPointsListNotified(List<Network> accessPoints)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onWifiAccessPointsListNotified(accessPoints);
    }

    private void onWifiAccessPointSet()
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onWifiAccessPointSet();
    }

    private void onError(int errorCode, String errorMessage)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onError(errorCode, errorMessage);
    }

    private void onAccessPointStatusNotified(AccessPointStatus accessPointStatus)
    {
        if(wallyBleCallBack != null) wallyBleCallBack.onAccessPointStatusNotified(accessPointStatus);
    }

    //interface
    public interface WallyBleCallBack {
        void onWallyHubFound(BluetoothDevice bluetoothDevice);
        void onHubConnected();
        void onFirmwareVersionNotified(FirmwareVersion firmwareVersion);
        void onPairingIdNotified(PairingId pairingId);
        void onNetworkStatusNotified(NetworkStatus networkStatus);
        void onWifiAccessPointsListNotified(List<Network> accessPoints);
        void onWifiAccessPointSet();
        void onError(int errorCode, String errorMessage);
        void onAccessPointStatusNotified(AccessPointStatus accessPointStatus);
    }

    //listener
    public void setWallyBleCallBack(WallyBleCallBack wallyBleCallBack)
    {
        this.wallyBleCallBack = wallyBleCallBack;
    }

    //intent filter
    private IntentFilter getWallyBleServiceIntentFilter()
    {
        // These strings must match exactly what WallyBleHelper broadcasts; a new branch in
        // onReceive also needs its action added here, or it never fires.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_list");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_connected");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_network_status_notified");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_ap_list_notified");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_ap_set");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_ap_status");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_firmware_version_notified");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_pairing_id_notified");
        intentFilter.addAction("com.dalravex.wally.WallyBleHelper.action_error");
        return intentFilter;
    }

    //receiver
    private class WallyBleServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is matched against the same literal strings as the filter;
            // action_ap_status alone is compared ignoring case.
            String action = intent.getAction();
            if(action.equals("com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_list"))
            {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra("extra_wally_ble_hub_list");
                // Devices with no name or an empty name are not reported as hubs.
                if(bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().length() > 0)
                {
                    onWallyHubFound(bluetoothDevice);
                }

            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_ap_list_notified"))
            {
                String jsonStringAps = intent.getStringExtra("extra_ap_list");

                try
                {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Network>>(){}.getType();
                    // A JSON array of Network objects is expected. If the extra is missing, Gson
                    // returns null and the callback receives a null list instead of an error.
                    List<Network>  accessPoints = gson.fromJson(jsonStringAps, listType);
                    onWifiAccessPointsListNotified(accessPoints);
                }
                catch (Exception ex)
                {
                    // Parse failures use the helper's read-failure code, so callers can tell them
                    // apart from the manager's code 0 errors.
                    onError(WallyBleHelper.ERROR_CODE_READ_FAILURE, "Failed to parse access point list value");
                }
            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_ap_set"))
            {
                // A missing extra counts as false and is reported as an error.
                boolean status = intent.getBooleanExtra("extra_ap_set_status", false);
                if(status) onWifiAccessPointSet();
                else onError(0, "Can't set Wifi!");
            }
            else if(action.equalsIgnoreCase("com.dalravex.wally.WallyBleHelper.action_ap_status"))
            {
                try
                {
                    String jsonStringApStatus = intent.getStringExtra("extra_ap_status");
                    Gson gson = new Gson();
                    // Like the other decoders below, any Gson exception is turned into a
                    // read-failure error instead of escaping the receiver.
                    AccessPointStatus accessPointStatus = gson.fromJson(jsonStringApStatus, AccessPointStatus.class);
                    onAccessPointStatusNotified(accessPointStatus);
                }
                catch (Exception ex)
                {
                    onError(WallyBleHelper.ERROR_CODE_READ_FAILURE, "Failed to parse access point status value");
                }
            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_connected"))
            {
                // Carries no payload; the broadcast alone signals the connection.
                onHubConnected();
            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_network_status_notified"))
            {
                try
                {
                    String jsonStringNetworkStatus = intent.getStringExtra("extra_network_status");
                    Gson gson = new Gson();
                    NetworkStatus networkStatus = gson.fromJson(jsonStringNetworkStatus, NetworkStatus.class);
                    onNetworkStatusNotified(networkStatus);
                }
                catch (Exception ex)
                {
                    onError(WallyBleHelper.ERROR_CODE_READ_FAILURE, "Failed to parse network status value");
                }
            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_firmware_version_notified"))
            {
                try
                {
                    String jsonStringFirmwareVersion = intent.getStringExtra("extra_firmware_version");
                    Gson gson = new Gson();
                    FirmwareVersion firmwareVersion = gson.fromJson(jsonStringFirmwareVersion, FirmwareVersion.class);
                    onFirmwareVersionNotified(firmwareVersion);
                }
                catch (Exception ex)
                {
                    onError(WallyBleHelper.ERROR_CODE_READ_FAILURE, "Failed to parse firmware version value");
                }
            }
            else if(action.equals("com.dalravex.wally.WallyBleHelper.action_pairing_id_notified"))
            {
                try
                {
                    String jsonStringPairingID = intent.getStringExtra("extra_pairing_id");
                    Gson gson = new Gson();
                    PairingId pairingID = gson.fromJson(jsonStringPairingID, PairingId.class);
                    onPairingIdNotified(pairingID);
                }
                catch (Exception ex)
                {
                    onError(WallyBleHelper.ERROR_CODE_READ_FAILURE, "Failed to parse pairing ID value");
                }
            }
            else if (action.equals("com.dalravex.wally.WallyBleHelper.action_error"))
            {
                // Falls back to code 0 when the extra is missing; the message may be null.
                int errCode = intent.getIntExtra("extra_error_code", 0);
                String errMessage = intent.getStringExtra("extra_error_message");
                onError(errCode, errMessage);
            }
        }
    }
}
