/*
 * Finds a Wally hub over Bluetooth LE, connects to its GATT server and swaps JSON payloads with it
 * through two services. Every result and failure is reported as a local broadcast intent, not as a
 * return value. A scan filtered by the gateway-info service UUID runs under main-thread timers:
 * the first hit shortens the wait, and then only the strongest signal is broadcast. After connect,
 * service discovery fills the two service fields, and each read or write method looks its
 * characteristic up there. GATT requests run on one worker thread, and the GATT callback routes
 * each answer by characteristic UUID.
 */
package com.dalravex.wally;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the scan state, GATT connection and discovered services for one hub at a time, so a second
 * connect replaces the first connection and does not run beside it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WallyBleHelper {

    public static final String TAG = "WallyBleHelper";

    /**
     * Each action string has a matching extra key, and all of these go through
     * LocalBroadcastManager, so only receivers in this app process get them.
     */
    public static final String ACTION_BLE_HUB_DISCOVERED = "com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_list";
    public static final String EXTRA_BLE_HUB = "extra_wally_ble_hub_list";

    public static final String ACTION_BLE_HUB_CONNECTED = "com.dalravex.wally.WallyBleHelper.action_wally_ble_hub_connected";

    public static final String ACTION_NETWORK_STATUS_NOTIFIED = "com.dalravex.wally.WallyBleHelper.action_network_status_notified";
    public static final String EXTRA_NETWORK_STATUS = "extra_network_status";
    public static final String ACTION_FIRMWARE_VERSION_NOTIFIED = "com.dalravex.wally.WallyBleHelper.action_firmware_version_notified";
    public static final String EXTRA_FIRMWARE_VERSION = "extra_firmware_version";
    public static final String ACTION_PAIRING_ID_NOTIFIED = "com.dalravex.wally.WallyBleHelper.action_pairing_id_notified";
    public static final String EXTRA_PAIRING_ID = "extra_pairing_id";
    public static final String ACTION_ACCESSPOINT_STATUS = "com.dalravex.wally.WallyBleHelper.action_ap_status";
    public static final String EXTRA_AP_STATUS = "extra_ap_status";
    public static final String ACTION_ACCESSPOINT_SET = "com.dalravex.wally.WallyBleHelper.action_ap_set";
    public static final String EXTRA_AP_SET_STATUS = "extra_ap_set_status";
    public static final String ACTION_ERROR = "com.dalravex.wally.WallyBleHelper.action_error";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
    public static final String EXTRA_ERROR_CODE = "extra_error_code";
    public static final String ACTION_AP_LIST_NOTIFIED = "com.dalravex.wally.WallyBleHelper.action_ap_list_notified";
    public static final String EXTRA_AP_LIST = "extra_ap_list";

    /**
     * Error codes in EXTRA_ERROR_CODE; other error broadcasts use 0 or 1, and some omit the code
     * extra entirely, so a receiver reading it gets its own default value.
     */
    public static final int ERROR_CODE_HUB_DISCONNECTED = -10;
    public static final int ERROR_CODE_READ_FAILURE = -11;

    /**
     * Characteristic lookups use two groups: QuitBle, NetworkStatus and PairingId are taken from
     * the gateway-info service, while WifiAp and WifiApList are taken from the Wi-Fi setup
     * service.
     */
    public static final String UUID_QuitBleCharacteristic = "65DEBFB6-8999-48FF-BE6D-B49370ADD4F7";
    public static final String UUID_WifiApCharacteristic = "88F0CC77-A065-4E7D-B6F5-7720A9C37DF8";
    public static final String UUID_WifiApListCharacteristic = "5F644718-D3BA-4D67-812D-E79AAD79B5C5";
    public static final String UUID_NetworkStatusCharacteristic = "7D3723DC-5F27-4CEB-9345-0499E5B9BD75";
    /**
     * Also passed to startLeScan as the scan filter, so only devices advertising this service
     * reach the scan callback.
     */
    public static final String UUID_GatewayInfoService = "7814919C-A965-45F7-B2C7-738BD5E7FE72";
    public static final String UUID_WifiSetUpService = "270B7549-E9C1-4E22-8F1D-9D1F6837296E";
    public static final String UUID_PairingIdCharacteristic = "8721A7C1-DB1B-41CC-9495-016C2684D72C";
    public static final String UUID_FirmwareVersionCharacteristic = "F16A3AEF-EAF1-456A-AEE0-52C17865A859";
    /**
     * Both periods are in milliseconds: the total period bounds a scan that finds nothing, and the
     * intermediate period is how long discovery keeps collecting after the first hub appears.
     */
    private static final int SCAN_PERIOD_TOTAL = 10000;
    private static final int SCAN_PERIOD_INTERMEDIATE = 3000;
    /**
     * Backed by a ConcurrentHashMap because the scan callback adds to it on a Bluetooth thread
     * while main-thread runnables iterate and clear it. Duplicate detection depends on WallyBleHub
     * equality.
     */
    private Set<WallyBleHub> bluetoothDevices = Collections.newSetFromMap(new ConcurrentHashMap<WallyBleHub, Boolean>());
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set before the scan is handed to the executor and cleared only by stopScanningBleHub, so the
     * timers and a rescan treat a queued scan as already running.
     */
    private boolean isScanning = false;
    /**
     * The constructor casts to Activity, so passing any other Context fails at construction with a
     * ClassCastException.
     */
    private Activity context;
    /**
     * One thread, so GATT requests issued by this helper run one at a time and in the order the
     * public methods were called.
     */
    private ExecutorService bleExecutor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
    /**
     * Only one client is kept; connect closes the old one before replacing it, and close
     * disconnects and clears it.
     */
    private BluetoothGatt bluetoothGatt;


    public WallyBleHelper(Context context) {
        // Precondition: callers must pass an Activity, since the cast happens here and not at
        // first use.
        this.context = (Activity) context;
    }

    public void close() {
        // Runs on the BLE executor so the teardown is ordered after any GATT request already
        // queued.
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
                    bluetoothDevices.clear();
                }
                gatewayInfoService = null;
                wifiSetupService = null;
                stopScanningBleHub();
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                // Clearing the adapter means connect returns false until scanWallyHub runs again
                // and fetches it from BluetoothManager.
                if (bluetoothAdapter != null) {
                    bluetoothAdapter = null;
                }
            }
        });

    }

    /**
     * Created lazily on the main looper by scanWallyHub; stopScanningBleHub checks it for null
     * because it can be called before any scan has started.
     */
    Handler handler;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean scanWallyHub() {
        // A scan already in progress is stopped and restarted, which also empties the discovered
        // set; the adapter is reused because it existed when the previous scan started.
        if (isScanning) {
            if (stopScanningBleHub()) {
                Log.d(TAG, "Previous scanning task stopped.");
                //create new callback
                wallyHubScanCallBack = new WallyHubScanCallBack();
            }
        } else {
            //create new call back
            if (wallyHubScanCallBack == null) {
                wallyHubScanCallBack = new WallyHubScanCallBack();
            }

            //initiate the bluetooth adapter
            if (bluetoothAdapter == null) {
                // Returns false only here, when the device has no Bluetooth service or adapter;
                // otherwise the scan is queued and true is returned.
                BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (btManager == null)
                    return false;
                bluetoothAdapter = btManager.getAdapter();
                if (bluetoothAdapter == null)
                    return false;
            }
            // A fresh scan starts with an empty set so the first-discovery check in the scan
            // callback switches the timers again.
            bluetoothDevices.clear();
        }
        //schedule to stop scanning after the alloted time
        if (handler != null) {
            // Any pending timeout from an earlier scan is cancelled first, so only one ten-second
            // timeout is pending at a time.
            handler.removeCallbacks(stopScanningRunnable);
        } else {
            handler = new Handler(context.getMainLooper());
        }
        handler.postDelayed(stopScanningRunnable, SCAN_PERIOD_TOTAL);
        //set the state to scanning
        isScanning = true;
        //start scan
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The same callback instance must later go to stopLeScan, which is why the field
                // is reused there rather than a new object.
                bluetoothAdapter.startLeScan(new UUID[]{UUID.fromString(UUID_GatewayInfoService)}, wallyHubScanCallBack);
            }
        });
        return true;
    }

    /**
     * This function stops a scanning action initiated by scanWallyHub() if in progress and return true on success.
     *
     * @return true if scanning action is stopped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean stopScanningBleHub() {
        //remove any schedule of stop scanning
        //notifying closest device
        if (handler != null) {
            // Both timers are cancelled so neither the not-found error nor the strongest-hub
            // broadcast fires after a manual stop.
            handler.removeCallbacks(stopScanningRunnable);
            handler.removeCallbacks(stopScanningAndNotifyDeviceRunnable);
        }
        //check the current state
        if (isScanning) {
            isScanning = false;
            // bluetoothAdapter is non-null here because isScanning is only set after scanWallyHub
            // has obtained it.
            bluetoothAdapter.stopLeScan(wallyHubScanCallBack);
            bluetoothDevices.clear();
        }
        return true;
    }

    private void broadcastBleDevice(BluetoothDevice bluetoothDevice) {
        Intent intent = new Intent(ACTION_BLE_HUB_DISCOVERED);
        // BluetoothDevice is Parcelable, so receivers read it back with getParcelableExtra under
        // EXTRA_BLE_HUB.
        intent.putExtra(EXTRA_BLE_HUB, bluetoothDevice);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private Runnable stopScanningRunnable = new Runnable() {
        @Override
        public void run() {
            // The first discovered hub cancels this runnable, so if it still fires while scanning,
            // no hub was seen in the ten seconds.
            if (isScanning) {
                stopScanningBleHub();
                broadcastError("Could'nt find hub", 1);
            }
        }
    };

    private Runnable stopScanningAndNotifyDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            // The set has no order, so its hubs are copied into a list that can be sorted by
            // signal strength.
            if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
                List<WallyBleHub> tempList = new ArrayList<>(bluetoothDevices.size());
                Iterator<WallyBleHub> itr = bluetoothDevices.iterator();
                while (itr.hasNext()) {
                    WallyBleHub wallyBleHub = itr.next();
                    tempList.add(wallyBleHub);
                }
                Collections.sort(tempList, new Comparator<WallyBleHub>() {
                    @Override
                    public int compare(WallyBleHub lhs, WallyBleHub rhs) {
                        // Sorts by RSSI descending: for hubs at -40 dBm and -70 dBm, -40 compares
                        // as larger and comes first.
                        if (lhs.getRssi() > rhs.getRssi())
                            return -1;
                        else if (lhs.getRssi() < rhs.getRssi())
                            return 1;
                        return 0;
                    }
                });
                // only the strongest signal is notified
                for (WallyBleHub wallyBleHub : tempList) {
                    // The loop breaks after one pass, so only the first (strongest) hub is
                    // broadcast; with one hub found, that hub is sent.
                    broadcastBleDevice(wallyBleHub.getBluetoothDevice());
                    break;
                }
            }
            // Stopping after the broadcast ends the scan and clears the set, so the next scan
            // starts from nothing.
            if (isScanning)
                stopScanningBleHub();
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class WallyHubScanCallBack implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without an address are dropped before they can start the collection timer.
            if (device != null && device.getAddress() != null && device.getAddress().length() > 0) {
                WallyBleHub wallyBleHub = new WallyBleHub(device, rssi);
                if (!bluetoothDevices.contains(wallyBleHub)) {
                    // Only the first new hub switches timers: found at 1 s, the ten-second
                    // not-found timeout is cancelled and the strongest-hub broadcast is scheduled
                    // for 4 s.
                    if (bluetoothDevices.size() == 0) {
                        handler.removeCallbacks(stopScanningRunnable);
                        handler.postDelayed(stopScanningAndNotifyDeviceRunnable, SCAN_PERIOD_INTERMEDIATE);
                    }
                    bluetoothDevices.add(wallyBleHub);
                }
            }
        }
    }

    WallyHubScanCallBack wallyHubScanCallBack;

    BluetoothGattService gatewayInfoService;

    BluetoothGattService wifiSetupService;

    /**
     * Returns false only when validation fails; later failures, including a null GATT client, are
     * reported through an ACTION_ERROR broadcast and the method still returns true.
     */
    public boolean connect(final BluetoothDevice bluetoothDevice) {
        boolean status = true;

        // bluetoothAdapter is set only by scanWallyHub, so a hub must have been scanned for first,
        // and not after close.
        if (bluetoothAdapter == null || bluetoothDevice == null || bluetoothDevice.getAddress() == null || bluetoothDevice.getAddress().length() == 0) {
            Log.e(TAG, "Bluetooth adapter not initialized or device not specified");
            return false;
        }
        try {
            // A previous connection is closed before it is replaced, so its GATT client is released.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android M and later, TRANSPORT_LE forces an LE link to dual-mode devices;
                // autoConnect is false, so this is one direct attempt rather than a background
                // reconnect.
                bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallback);
            }

            if (bluetoothGatt == null)
                throw new Exception("Couldn't connect to hub");
        } catch (Exception e) {
            e.printStackTrace();
            broadcastError(e.getMessage());
        }
        return status;
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:

                    // Discovery is queued on the executor and uses the stored client, so a close
                    // already queued ahead of it leaves nothing to discover.
                    bleExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (bluetoothGatt != null) {
                                bluetoothGatt.discoverServices();
                            }
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // A disconnect only broadcasts; the client stays open until connect or close
                    // releases it.
                    broadcastError("Disconnected from Hub!", ERROR_CODE_HUB_DISCONNECTED);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> serviceList = gatt.getServices();
            // UUID.toString gives lowercase text while the constants are uppercase, which is why
            // each match below ignores case.
            if (serviceList != null && serviceList.size() >= 2) {
                for (BluetoothGattService service : serviceList) {
                    if (service.getUuid().toString().equalsIgnoreCase(UUID_GatewayInfoService)) {
                        gatewayInfoService = service;
                    } else if (service.getUuid().toString().equalsIgnoreCase(UUID_WifiSetUpService)) {
                        wifiSetupService = service;
                    }
                }
            }
            // The connected broadcast needs both services, because each read and write method
            // fails with an error unless its service field is set.
            if (gatewayInfoService != null && wifiSetupService != null) {
                Intent intent = new Intent(ACTION_BLE_HUB_CONNECTED);
                broadcast(intent);
            } else {
                broadcastError("Error connecting to hub, couldn't find services.");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Each successful read is decoded by WallyBleUtil.read and forwarded to its matching
            // broadcast; an unknown UUID is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {

                    if (characteristic.getUuid().compareTo(UUID.fromString(UUID_NetworkStatusCharacteristic)) == 0) {
                        final String jsonString = WallyBleUtil.read(characteristic.getValue());
                        broadcastNetworkStatus(jsonString);
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(UUID_WifiApListCharacteristic)) == 0) {
                        //processing Wifi Access point list detected
                        String wifiApListJson = WallyBleUtil.read(characteristic.getValue());
                        // Called inside the try, so malformed page JSON from Gson, or a null list
                        // in it, ends up as a read-failure broadcast with code -11.
                        processNetworkApList(wifiApListJson);
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(UUID_FirmwareVersionCharacteristic)) == 0) {
                        String firmwareVersionJson = WallyBleUtil.read(characteristic.getValue());
                        broadcastFirmwareVersion(firmwareVersionJson);
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(UUID_PairingIdCharacteristic)) == 0) {
                        String pairingIdJson = WallyBleUtil.read(characteristic.getValue());
                        broadcastPairingId(pairingIdJson);
                    } else if (characteristic.getUuid().compareTo(UUID.fromString(UUID_WifiApCharacteristic)) == 0) {
                        String apStatusJson = WallyBleUtil.read(characteristic.getValue());
                        broadcastAccessPointStatus(apStatusJson);
                    }

                } catch (Exception e) {
                    // Decoding or parsing errors and read failures both use code -11, but their
                    // messages differ, so a receiver can tell them apart only by text.
                    broadcastError("Failed to read BLE Characteristic : " + characteristic.getUuid().toString(), ERROR_CODE_READ_FAILURE);
                }
            } else {
                broadcastError("Failed to read Characteristic : " + characteristic.getUuid().toString(), ERROR_CODE_READ_FAILURE);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An access-point write reports success only at GATT level; the hub's actual
                // result is fetched separately with readAccessPointStatus.
                if (characteristic.getUuid().equals(UUID.fromString(UUID_WifiApCharacteristic))) {
                    Intent intent = new Intent(ACTION_ACCESSPOINT_SET);
                    intent.putExtra(EXTRA_AP_SET_STATUS, true);
                    broadcast(intent);
                } else if (characteristic.getUuid().equals(UUID.fromString(UUID_WifiApListCharacteristic))) {
                    // Second half of the AP-list request: once the page request is written, the
                    // page itself is read, and its data returns through onCharacteristicRead.
                    continueReadingApList();
                }
            } else {
                // This error carries no code extra, unlike the read errors above.
                broadcastError("Failed write characteristic : " + characteristic.getUuid().toString());
            }
        }
    };

    /**
     * Pages are merged into a set, so a network repeated across pages appears once according to
     * Network equality; only readApList empties it.
     */
    Set<Network> networksList = new HashSet<Network>();

    public void quitBle() {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other commands, a missing service or client here is skipped silently
                // with no error broadcast.
                if (gatewayInfoService != null) {
                    BluetoothGattCharacteristic quitBleCharactarestic = gatewayInfoService.getCharacteristic(UUID.fromString(UUID_QuitBleCharacteristic));
                    if (quitBleCharactarestic != null && bluetoothGatt != null) {
                        JsonObject jsonObject = new JsonObject();
                        // Sends the payload {"command":"Q"}; a successful write has no branch in
                        // onCharacteristicWrite, so no broadcast confirms it.
                        jsonObject.addProperty("command","Q");
                        quitBleCharactarestic.setValue(jsonObject.toString().getBytes());
                        bluetoothGatt.writeCharacteristic(quitBleCharactarestic);
                    }
                }
            }
        });
    }

    public void readNetworkStatus() {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (gatewayInfoService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic networkStatusCharactarestic = gatewayInfoService.getCharacteristic(UUID.fromString(UUID_NetworkStatusCharacteristic));
                    if (networkStatusCharactarestic != null && bluetoothGatt != null) {
                        // The answer arrives in onCharacteristicRead and is sent out as
                        // ACTION_NETWORK_STATUS_NOTIFIED.
                        bluetoothGatt.readCharacteristic(networkStatusCharactarestic);
                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    private void writeApList(final int page) {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (wifiSetupService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic apListCharactarestic = wifiSetupService.getCharacteristic(UUID.fromString(UUID_WifiApListCharacteristic));
                    if (apListCharactarestic != null && bluetoothGatt != null) {
                        // { "get_page" : 0 }
                        JsonObject jsonObject = new JsonObject();
                        // The written payload is {"get_page":0}; the write callback then triggers
                        // the read that fetches the page.
                        jsonObject.addProperty("get_page", 0);
                        //execute write to write contents to the characteristic;
                        apListCharactarestic.setValue(jsonObject.toString().getBytes());
                        boolean result = bluetoothGatt.writeCharacteristic(apListCharactarestic);
                        // A false result means Android did not accept the request, so no write
                        // callback will follow and the list read would otherwise never start.
                        if (!result) {
                            broadcastError("Failed to write multipart ap list");
                        }
                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    private void processNetworkApList(String wifiApListJson) {

        // Each page adds its networks to the shared set before the page counters are checked, so
        // the final broadcast holds every page read so far.
        Networks networks = (new Gson()).fromJson(wifiApListJson, Networks.class);
        networksList.addAll(networks.getNetworks());
        int currentPage = networks.getPage();
        int totalPages = networks.getPageMax();
        // Reading stops at the last page or at page 4: page 2 of 3 triggers another read, page 3
        // of 3 broadcasts, and with 6 pages it stops at page 4.
        if (currentPage == totalPages || currentPage == 4) {
            // Serializing the set gives a JSON array of all merged networks for EXTRA_AP_LIST.
            String apListJson = (new Gson()).toJson(networksList);
            //notifying The ap list is squashed and formed;
            broadcastApList(apListJson);
        } else {
            //initiating next read
            continueReadingApList();
        }

    }

    private void continueReadingApList() {
        //got a multi page response, continue to read
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (wifiSetupService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic apListCharactarestic = wifiSetupService.getCharacteristic(UUID.fromString(UUID_WifiApListCharacteristic));
                    if (apListCharactarestic != null && bluetoothGatt != null) {

                        // Android accepts only one outstanding GATT operation, so a false result
                        // here means the read was refused; it is only logged.
                        boolean result = bluetoothGatt.readCharacteristic(apListCharactarestic);

                        Log.d(TAG, " AP list read request initiated : " + result);

                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    public void readApList() {
        // Clears the previous results before requesting, so pages from an older list are not
        // merged into the new one.
        networksList.clear();
        writeApList(0);
    }

    public void setAccessPoint(final Network network, final String pswd) {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (wifiSetupService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic apCharactarestic = wifiSetupService.getCharacteristic(UUID.fromString(UUID_WifiApCharacteristic));
                    if (apCharactarestic != null && bluetoothGatt != null) {
                        JsonObject jsonObject = new JsonObject();
                        // SSID and password both go through WallyBleUtil.bashEscape before being
                        // placed in the JSON.
                        jsonObject.addProperty("ssid", WallyBleUtil.bashEscape(network.getSsid()));
                        jsonObject.addProperty("pswd", WallyBleUtil.bashEscape(pswd));
                        // The first security entry is sent unless the list is null or empty, or
                        // that entry is "none" in any case: ["WPA2","WPA"] sends WPA2, while
                        // ["NONE"] sends OPEN.
                        if (network.getSecurity() != null && network.getSecurity().size() > 0 && !network.getSecurity().get(0).equalsIgnoreCase("none"))
                            jsonObject.addProperty("security", network.getSecurity().get(0));
                        else
                            jsonObject.addProperty("security", "OPEN");

                        //execute write to write contents to the characteristic;
                        apCharactarestic.setValue(jsonObject.toString().getBytes());
                        // The outcome arrives in onCharacteristicWrite as ACTION_ACCESSPOINT_SET
                        // or an error broadcast.
                        bluetoothGatt.writeCharacteristic(apCharactarestic);

                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    public void readAccessPointStatus() {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (wifiSetupService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic accessPointCharacteristic = wifiSetupService.getCharacteristic(UUID.fromString(UUID_WifiApCharacteristic));
                    if (accessPointCharacteristic != null && bluetoothGatt != null) {
                        // Reads the same characteristic setAccessPoint writes; the answer is
                        // broadcast as ACTION_ACCESSPOINT_STATUS.
                        bluetoothGatt.readCharacteristic(accessPointCharacteristic);
                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    public void readPairingId() {
        bleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (gatewayInfoService == null) {
                    broadcastError("Hub disconnected,GATT is null.", 0);
                } else {
                    BluetoothGattCharacteristic pairingIdCharacteristic = gatewayInfoService.getCharacteristic(UUID.fromString(UUID_PairingIdCharacteristic));
                    if (pairingIdCharacteristic != null && bluetoothGatt != null) {
                        // Read from the gateway-info service; the answer is broadcast as
                        // ACTION_PAIRING_ID_NOTIFIED.
                        bluetoothGatt.readCharacteristic(pairingIdCharacteristic);
                    } else {
                        broadcastError("Hub disconnected,GATT is null.", 0);
                    }
                }
            }
        });
    }

    /**
     * The payload is passed as the raw JSON string; parsing it is left to the receiver.
     */
    private void broadcastNetworkStatus(String jsonString) {
        Intent intent = new Intent(ACTION_NETWORK_STATUS_NOTIFIED);
        intent.putExtra(EXTRA_NETWORK_STATUS, jsonString);
        broadcast(intent);
    }

    private void broadcastApList(String jsonString) {
        Intent intent = new Intent(ACTION_AP_LIST_NOTIFIED);
        intent.putExtra(EXTRA_AP_LIST, jsonString);
        broadcast(intent);
    }

    private void broadcastFirmwareVersion(String jsonString) {
        Intent intent = new Intent(ACTION_FIRMWARE_VERSION_NOTIFIED);
        intent.putExtra(EXTRA_FIRMWARE_VERSION, jsonString);
        broadcast(intent);
    }

    private void broadcastPairingId(String jsonString) {
        Intent intent = new Intent(ACTION_PAIRING_ID_NOTIFIED);
        intent.putExtra(EXTRA_PAIRING_ID, jsonString);
        broadcast(intent);
    }

    private void broadcastAccessPointStatus(String jsonString) {
        Intent intent = new Intent(ACTION_ACCESSPOINT_STATUS);
        intent.putExtra(EXTRA_AP_STATUS, jsonString);
        broadcast(intent);
    }

    /**
     * Without a code extra; use the two-argument form when receivers need to tell error kinds
     * apart.
     */
    private void broadcastError(String errorMessage) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast(intent);
    }

    private void broadcastError(String errorMessage, int errorCode) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers to receivers on the main thread, so these events may be
        // sent from GATT callback or executor threads.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
