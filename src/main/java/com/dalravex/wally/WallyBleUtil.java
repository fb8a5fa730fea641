package com.dalravex.wally;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.nio.charset.Charset;

/**
 * Helpers for the Bluetooth LE hub install: reading characteristic values, escaping values written
 * to the hub, and checking that Bluetooth and location are ready.
 */
public final class WallyBleUtil {

    /**
     * Characters the hub's shell would read as syntax; each is written with a backslash before it.
     */
    private static final String SHELL_SPECIAL_CHARACTERS = " !\"#$&'()*;<>?[\\]^`{|}~";

    private WallyBleUtil() {
    }

    /**
     * The text of a characteristic value (UTF-8), without trailing NUL bytes and white space; null
     * for no value.
     */
    public static String read(byte[] value) {
        if (value == null) {
            return null;
        }
        String text = new String(value, Charset.forName("UTF-8"));
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\0' || Character.isWhitespace(text.charAt(end - 1)))) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Puts a backslash before every shell special character, e.g. {@code my net$} becomes
     * {@code my\ net\$}. Null gives an empty string.
     */
    public static String bashEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SHELL_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * 0 ready, 1 Bluetooth LE not supported, 2 Bluetooth off, 3 location permission missing,
     * 4 location services off; checked in that order.
     */
    public static int allReadyForBlePairing(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                || getBluetoothAdapter(context) == null) {
            return 1;
        }
        if (!isBluetoothEnabled(context)) {
            return 2;
        }
        if (!isLocationPermissionGranted(context)) {
            return 3;
        }
        if (!isLocationEnabled(context)) {
            return 4;
        }
        return 0;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * A Bluetooth LE scan needs coarse or fine location from Android 6.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 6 a Bluetooth LE scan finds nothing while location services are off.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }
}
