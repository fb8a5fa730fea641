package com.dalravex.wally.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;

import org.junit.Test;

import java.util.Arrays;
import java.util.Vector;

public class StateEngineTest {

    private static Sensor sensor(String hardwareType, String functionalType) {
        Sensor sensor = new Sensor();
        sensor.setHardwareType(hardwareType);
        Location location = new Location();
        location.setFunctionalType(functionalType);
        sensor.setLocation(location);
        return sensor;
    }

    private static boolean alarmable(Sensor... sensors) {
        return StateEngine.getInstance().intruderAlarmable(new Vector<>(Arrays.asList(sensors)));
    }

    @Test
    public void onlyMotionSensorsAndSensorsUsedAsOpenClosedSensorsCanRaiseAnIntruderAlarm() {
        assertTrue(alarmable(sensor("FourInOneSensor", null), sensor("GenericContactSensor", "CONTACT")));
        assertTrue(alarmable(sensor("GenericMotionSensor", null)));
        assertTrue(alarmable(sensor("PirMotionSensor", null)));
        assertFalse(alarmable(sensor("GenericContactSensor", null), sensor("FourInOneSensor", "LEAK"), sensor("GenericSmartPlug", null)));
        assertFalse(alarmable());
        assertFalse(StateEngine.getInstance().intruderAlarmable(null));
    }
}
