package com.dalravex.wally;

import android.bluetooth.BluetoothDevice;

/**
 * A hub seen by a Bluetooth LE scan: the device and its signal strength. Two sightings of the same
 * device (MAC address) are equal whatever their RSSI, so a set holds each hub once.
 */
public class WallyBleHub {

    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public WallyBleHub(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WallyBleHub that = (WallyBleHub) o;
        return bluetoothDevice.getAddress().equals(that.bluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }
}
