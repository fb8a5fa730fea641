/*
 * Checks WallyUtil's sensor helpers: conversion into the account's temperature unit, telling
 * device kinds and their features apart by the hardware type string, finding an alarm among a
 * sensor's activities, and reading the contact value and time. Sensors and the account come from
 * SensorUtilTest's JSON helpers. Because the account is global, it is cleared after each test so
 * the Fahrenheit default of the first test holds.
 */
package com.dalravex.wally.util;

import static com.dalravex.wally.util.SensorUtilTest.account;
import static com.dalravex.wally.util.SensorUtilTest.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalravex.wally.WallyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WallyUtil's rules for sensors: units, kinds of device, alarms and contact values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WallyUtilSensorTest {

    private final WallyUtil util = WallyUtil.getInstance();

    @After
    public void noAccount() {
        WallyApplication.setAccount(null);
    }

    @Test
    public void temperaturesAreShownInTheAccountsUnitFahrenheitUnlessItSaysC() {
        // With no account Fahrenheit is assumed, so 20°C becomes 20 * 9/5 + 32 = 68.
        assertFalse(WallyUtil.preferenceIsCelcius());
        assertEquals(68.0, WallyUtil.convertFromCelciusToPreferredUnits(20), 1e-9);
        account("C");
        assertTrue(WallyUtil.preferenceIsCelcius());
        assertEquals(20.0, WallyUtil.convertFromCelciusToPreferredUnits(20), 1e-9);
        // Only an upper-case "C" selects Celsius; "c" falls back to Fahrenheit.
        account("c");
        assertFalse(WallyUtil.preferenceIsCelcius());
        // The flag picks the direction: true turns 212°F into (212 - 32) * 5/9 = 100°C, false
        // turns -20°C into -20 * 9/5 + 32 = -4°F.
        assertEquals(100.0, util.convertTemperature(212, true), 1e-9);
        assertEquals(-4.0, util.convertTemperature(-20, false), 1e-9);
    }

    @Test
    public void theHardwareTypeDecidesTheScreenAndTheSettingsOffered() {
        // The valve match ignores case and accepts the type with or without the Generic prefix.
        assertTrue(util.isWaterShutoffValve(sensor("{hardwareType:'genericwatershutoffvalve'}")));
        assertTrue(util.isWaterShutoffValve(sensor("{hardwareType:'WaterShutoffValve'}")));
        assertTrue(util.isSmartPlug(sensor("{hardwareType:'SmartPlug'}")));
        assertTrue(util.isSmartPlug(sensor("{hardwareType:'GenericSmartPlug'}")));
        assertTrue(util.isSmokeDetector(sensor("{hardwareType:'SmokeDetector'}")));
        assertFalse(util.isSmartPlug(sensor("{}")));
        // A sensor without a hardware type, or a null sensor, is no kind of device.
        assertFalse(util.isWaterShutoffValve(null));

        // Features go by hardware type: the four-in-one has humidity and contact but no
        // signal-strength check, the contact sensor has contact but no humidity, and the
        // dual-radio water sensor has the signal check.
        assertTrue(util.supportsHumidityFeature(sensor("{hardwareType:'FourInOneSensor'}")));
        assertFalse(util.supportsHumidityFeature(sensor("{hardwareType:'GenericContactSensor'}")));
        assertTrue(util.supportsContactFeature(sensor("{hardwareType:'GenericContactSensor'}")));
        assertTrue(util.supportsContactFeature(sensor("{hardwareType:'FourInOneSensor'}")));
        assertFalse(util.supportsContactFeature(sensor("{hardwareType:'WaterSensor'}")));
        assertTrue(util.supportsSignalStregthCheckFeature(sensor("{hardwareType:'WaterSensorDualRadio'}")));
        assertFalse(util.supportsSignalStregthCheckFeature(sensor("{hardwareType:'FourInOneSensor'}")));
    }

    @Test
    public void aLeakAlarmActivityMarksTheTileAndContactValuesDefaultToClosed() {
        // One SENSOR_ALARM activity among others is enough to mark the sensor; a high-temperature
        // activity or a bare 'alarm' is not.
        assertTrue(util.isSensorAlarmed(sensor("{activities:[{type:'sensor_contact_connected'},{type:'SENSOR_ALARM',open:false}]}")));
        assertFalse(util.isSensorAlarmed(sensor("{activities:[{type:'sensor_temperature_high'},{type:'alarm'}]}")));
        assertFalse(util.isSensorAlarmed(sensor("{}")));

        // The stored value comes back as is, and a state without CONTACT gives 0, i.e. closed; the
        // time comes back as the raw string, and "--" for a null sensor.
        assertEquals(1, WallyUtil.getSensorContactValue(sensor("{state:{CONTACT:{value:1,at:'2020-01-01T00:00:00.000Z'}}}")));
        assertEquals(0, WallyUtil.getSensorContactValue(sensor("{state:{}}")));
        assertEquals("2020-01-01T00:00:00.000Z", WallyUtil.getSensorContactTime(sensor("{state:{CONTACT:{value:1,at:'2020-01-01T00:00:00.000Z'}}}")));
        assertEquals("--", WallyUtil.getSensorContactTime(null));
    }
}
