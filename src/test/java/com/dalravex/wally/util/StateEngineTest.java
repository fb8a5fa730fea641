/*
 * Pins down the rules of the StateEngine singleton for the dashboard status: which hub, contacts
 * and sensors state a list maps to, and whether a set of sensors can raise an intruder alarm. One
 * test reads PropertyFragment1's static codes by reflection and requires each to equal the
 * matching engine state, so changing either side alone makes it fail. Sensors and gateways are
 * built with setters, setting only the fields each rule reads.
 */
package com.dalravex.wally.util;

import static com.dalravex.wally.util.StateEngine.PropertyState.CONTATCS_ADDED;
import static com.dalravex.wally.util.StateEngine.PropertyState.CONTATCS_NOT_ADDED;
import static com.dalravex.wally.util.StateEngine.PropertyState.HUB_CONNECTED;
import static com.dalravex.wally.util.StateEngine.PropertyState.HUB_DISCONNECTED;
import static com.dalravex.wally.util.StateEngine.PropertyState.HUB_NOT_INSTALLED;
import static com.dalravex.wally.util.StateEngine.PropertyState.SENSORS_INSTALLED;
import static com.dalravex.wally.util.StateEngine.PropertyState.SENSORS_NOT_INSTALLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalravex.wally.fragments.PropertyFragment1;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/** The states the dashboard's status row is chosen from. */
public class StateEngineTest {

    /**
     * A gateway with only its offline flag set, all getHubState needs here.
     */
    private static Gateway hub(boolean offline) {
        Gateway gateway = new Gateway();
        gateway.setOffline(offline);
        return gateway;
    }

    private static int dashboardCode(String name) {
        // Reads a static field by name through Robolectric's reflection helper, whatever its
        // visibility, so a renamed field fails the test instead of the build.
        return ReflectionHelpers.<Integer>getStaticField(PropertyFragment1.class, name);
    }

    @Test
    public void noHubComesFirstThenAnyOfflineHub() {
        StateEngine engine = StateEngine.getInstance();
        // Null and empty both mean no hub; the test name has this checked before any offline scan.
        assertEquals(HUB_NOT_INSTALLED, engine.getHubState(null));
        assertEquals(HUB_NOT_INSTALLED, engine.getHubState(Collections.<Gateway>emptyList()));
        // One offline hub among online ones is enough for disconnected.
        assertEquals(HUB_DISCONNECTED, engine.getHubState(Arrays.asList(hub(false), hub(true))));
        assertEquals(HUB_CONNECTED, engine.getHubState(Arrays.asList(hub(false), hub(false))));
    }

    @Test
    public void emptyOrMissingContactsAndSensorsNeedAttention() {
        StateEngine engine = StateEngine.getInstance();
        assertEquals(CONTATCS_NOT_ADDED, engine.getContactsState(null));
        // A list with one blank Contact counts as added, so the contact's fields need not be
        // filled.
        assertEquals(CONTATCS_ADDED, engine.getContactsState(Collections.singletonList(new Contact())));
        // getSensorsState takes a Vector, hence the wrapping.
        assertEquals(SENSORS_NOT_INSTALLED, engine.getSensorsState(new Vector<Sensor>()));
        assertEquals(SENSORS_INSTALLED, engine.getSensorsState(new Vector<>(Collections.singletonList(new Sensor()))));
    }

    /** The status row compares these states with its own copies of the codes. */
    @Test
    public void theDashboardsCodesAreTheEnginesStates() {
        assertEquals(HUB_NOT_INSTALLED, dashboardCode("NO_HUB"));
        assertEquals(HUB_DISCONNECTED, dashboardCode("HUB_DISCONNECTED"));
        assertEquals(HUB_CONNECTED, dashboardCode("HUB_EXISTS"));
        assertEquals(SENSORS_NOT_INSTALLED, dashboardCode("NO_SENSORS"));
        assertEquals(CONTATCS_NOT_ADDED, dashboardCode("CONTACT_NOT_LABELED"));
    }

    /**
     * Builds a sensor with a hardware type and a location carrying the functional type, the two
     * things the alarm rule tests.
     */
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
        // One qualifying sensor makes the whole set alarmable: the four-in-one without a use does
        // not qualify, but the contact sensor used as CONTACT does.
        assertTrue(alarmable(sensor("FourInOneSensor", null), sensor("GenericContactSensor", "CONTACT")));
        assertTrue(alarmable(sensor("GenericMotionSensor", null)));
        assertTrue(alarmable(sensor("PirMotionSensor", null)));
        // A contact sensor with no use, a four-in-one used for LEAK and a smart plug cannot alarm;
        // an empty vector and null both give false.
        assertFalse(alarmable(sensor("GenericContactSensor", null), sensor("FourInOneSensor", "LEAK"), sensor("GenericSmartPlug", null)));
        assertFalse(alarmable());
        assertFalse(StateEngine.getInstance().intruderAlarmable(null));
    }
}
