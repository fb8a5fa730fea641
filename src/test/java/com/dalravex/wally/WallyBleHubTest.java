/*
 * Checks that WallyBleHub values compare by their Bluetooth device, so a HashSet keeps one hub per
 * device address whatever signal strength was seen.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WallyBleHubTest {

    /** The scan keeps each hub once: a second sighting with another RSSI is the same hub. */
    @Test
    public void sightingsOfOneDeviceAreOneHub() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<WallyBleHub> hubs = new HashSet<>();
        // Same address with a different RSSI: the set must treat these two as one hub.
        hubs.add(new WallyBleHub(adapter.getRemoteDevice("00:11:22:33:44:55"), -70));
        hubs.add(new WallyBleHub(adapter.getRemoteDevice("00:11:22:33:44:55"), -40));
        hubs.add(new WallyBleHub(adapter.getRemoteDevice("66:77:88:99:AA:BB"), -40));
        // Two hubs in total: the repeated address collapses into one, and the second address adds
        // another.
        assertEquals(2, hubs.size());
    }
}
