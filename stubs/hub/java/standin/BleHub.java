/*
 * Stand-in, not the real hub: the Bluetooth LE side of a hub in its setup mode, for the app under
 * Robolectric. It plays the hub through Robolectric's Bluetooth shadows: once its link button is
 * pressed it answers the app's LE scans (advertising the GatewayInfo service), accepts the GATT
 * connection, offers the GatewayInfo and WifiSetup services with the characteristics the app's
 * WallyBleHelper names, and answers the app's reads and writes in JSON computed from its state
 * (the Wi-Fi networks in range, the network it joined, its pairing id, firmware version).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleHub {
    static final UUID GATEWAY_INFO = UUID.fromString("7814919C-A965-45F7-B2C7-738BD5E7FE72");
    static final UUID WIFI_SETUP = UUID.fromString("270B7549-E9C1-4E22-8F1D-9D1F6837296E");
    static final UUID NETWORK_STATUS = UUID.fromString("7D3723DC-5F27-4CEB-9345-0499E5B9BD75");
    static final UUID FIRMWARE_VERSION = UUID.fromString("F16A3AEF-EAF1-456A-AEE0-52C17865A859");
    static final UUID PAIRING_ID = UUID.fromString("8721A7C1-DB1B-41CC-9495-016C2684D72C");
    static final UUID QUIT = UUID.fromString("65DEBFB6-8999-48FF-BE6D-B49370ADD4F7");
    static final UUID AP_LIST = UUID.fromString("5F644718-D3BA-4D67-812D-E79AAD79B5C5");
    static final UUID AP = UUID.fromString("88F0CC77-A065-4E7D-B6F5-7720A9C37DF8");
    /** Networks per page of the access-point list. */
    static final int PAGE_SIZE = 3;
    static final String ESCAPED = " !\"#$&'()*;<>?[\\]^`{|}~";

    private final String pairingId;
    private final String firmware;
    private final int rssi;
    private final BluetoothDevice device;
    /** The Wi-Fi networks in range: ssid to {signal level, security, password}. */
    private final Map<String, String[]> inRange = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private BluetoothGatt gatt;
    private boolean advertising;
    private int page;
    /** Access point status (0 none, 1 connected, 2 connecting, 3 bad password, 4 bad SSID), its SSID. */
    private int apStatus;
    private String apSsid;
    /** Network status: 0 none, 1 address without internet, 2 internet address, 3 connected. */
    private int networkStatus;

    /** A hub in setup mode with the given pairing id, at the given Bluetooth address and signal. */
    public BleHub(String pairingId, String address, int rssi) {
        this.pairingId = pairingId;
        this.firmware = "2.1.0";
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Hub " + pairingId.substring(pairingId.length() - 5));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A Wi-Fi network the hub hears; security "none" for an open one. */
    public synchronized BleHub network(String ssid, int signalLevel, String security, String password) {
        inRange.put(ssid, new String[]{String.valueOf(signalLevel), security, password});
        return this;
    }

    /** The hub is already on a network with internet (its network status says connected). */
    public synchronized BleHub online() {
        networkStatus = 3;
        return this;
    }

    /** The link button: the hub advertises its GatewayInfo service until the app connects. */
    public void pressLinkButton() {
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!advertising) {
                    return;
                }
                List<BluetoothAdapter.LeScanCallback> scans;
                try {
                    scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
                } catch (RuntimeException changing) {
                    scans = new ArrayList<>();
                }
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    scan.onLeScan(device, rssi, advertisement());
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /** Flags, then the complete list of 128-bit service UUIDs: the GatewayInfo service. */
    private static byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(3 + 18).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(GATEWAY_INFO.getLeastSignificantBits()).putLong(GATEWAY_INFO.getMostSignificantBits());
        return b.array();
    }

    /** The app connects: the hub offers its services and, once connectGatt has returned, says it is connected. */
    private synchronized void accept(final BluetoothGatt connection) {
        advertising = false;
        gatt = connection;
        BluetoothGattService info = new BluetoothGattService(GATEWAY_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService wifi = new BluetoothGattService(WIFI_SETUP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{NETWORK_STATUS, FIRMWARE_VERSION, PAIRING_ID, QUIT}) {
            info.addCharacteristic(characteristic(u));
        }
        for (UUID u : new UUID[]{AP_LIST, AP}) {
            wifi.addCharacteristic(characteristic(u));
        }
        shadowOf(connection).addDiscoverableService(info);
        shadowOf(connection).addDiscoverableService(wifi);
        final BluetoothGattCallback app = shadowOf(connection).getGattCallback();
        shadowOf(connection).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written(c.getUuid(), c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
                read(c.getUuid());
            }
        });
        refresh();
        main.post(() -> shadowOf(connection).notifyConnection(device.getAddress()));
    }

    private BluetoothGattCharacteristic characteristic(UUID u) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristics.put(u, c);
        return c;
    }

    /** What the app wrote: a page request, a network to join, or quit. */
    private synchronized void written(UUID u, byte[] value) {
        JsonObject w = JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
        if (u.equals(AP_LIST) && w.has("get_page")) {
            page = w.get("get_page").getAsInt();
        } else if (u.equals(AP)) {
            apSsid = unescape(w.get("ssid").getAsString());
            String[] net = inRange.get(apSsid);
            boolean open = net != null && net[1].equalsIgnoreCase("none");
            apStatus = net == null ? 4 : open || net[2].equals(unescape(w.get("pswd").getAsString())) ? 2 : 3;
            networkStatus = 0;
        } else if (u.equals(QUIT) && "Q".equals(w.get("command").getAsString())) {
            main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
        }
        refresh();
    }

    /** After a read: the list goes on to its next page; joining a network goes on a step. */
    private synchronized void read(UUID u) {
        if (u.equals(AP_LIST) && page < pageMax()) {
            page++;
        } else if (u.equals(AP) && apStatus == 2) {
            apStatus = 1;
        } else if (u.equals(NETWORK_STATUS) && apStatus == 1 && networkStatus < 3) {
            networkStatus = 3;
        }
        refresh();
    }

    private int pageMax() {
        return Math.max(0, (inRange.size() - 1) / PAGE_SIZE);
    }

    /** Sets every characteristic's value to what a read gives now. */
    private void refresh() {
        JsonObject status = new JsonObject();
        status.addProperty("status", networkStatus);
        set(NETWORK_STATUS, status);
        JsonObject version = new JsonObject();
        version.addProperty("firmware_version", firmware);
        set(FIRMWARE_VERSION, version);
        JsonObject id = new JsonObject();
        id.addProperty("pairing_id", pairingId);
        set(PAIRING_ID, id);
        JsonObject ap = new JsonObject();
        ap.addProperty("status", apStatus);
        ap.addProperty("ssid", apSsid);
        set(AP, ap);
        JsonArray networks = new JsonArray();
        List<String> ssids = new ArrayList<>(inRange.keySet());
        for (int i = page * PAGE_SIZE; i < Math.min(ssids.size(), (page + 1) * PAGE_SIZE); i++) {
            String[] net = inRange.get(ssids.get(i));
            JsonObject n = new JsonObject();
            n.addProperty("ssid", ssids.get(i));
            n.addProperty("signal_level", net[0]);
            JsonArray security = new JsonArray();
            security.add(net[1]);
            n.add("security", security);
            networks.add(n);
        }
        JsonObject list = new JsonObject();
        list.add("networks", networks);
        list.addProperty("page", page);
        list.addProperty("page_max", pageMax());
        set(AP_LIST, list);
    }

    private void set(UUID u, JsonObject value) {
        characteristics.get(u).setValue(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Undoes the app's shell escaping (a backslash before each special character). */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && ESCAPED.indexOf(s.charAt(i + 1)) >= 0) {
                i++;
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }
}
