/*
 * Checks that ActivityType.equalsType accepts its own name in any letter case and rejects longer
 * names, the names of other types, and null.
 */
package com.dalravex.wally.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivityTypeTest {

    @Test
    public void matchesItsOwnTypeStringOnly() {
        assertTrue(Activity.ActivityType.sensor_alarm.equalsType("sensor_alarm"));
        assertTrue(Activity.ActivityType.sensor_alarm.equalsType("SENSOR_ALARM"));
        assertFalse(Activity.ActivityType.sensor_alarm.equalsType("sensor_alarm_2"));
        assertFalse(Activity.ActivityType.sensor_temperature_high.equalsType("sensor_temperature_low"));
        assertFalse(Activity.ActivityType.sensor_alarm.equalsType(null));
    }
}
