/*
 * Parses a sensor from JSON with the given offline flag and open activities, binds it to a
 * WaterSensorView, and compares the container's background with colour resources: white with no
 * alarm, orange for an alarm or a temperature or humidity limit, and light grey once the sensor is
 * offline.
 */
package com.dalravex.wally.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;

import com.dalravex.wally.R;
import com.dalravex.wally.model.Sensor;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A dashboard tile's look: offline before alarmed or out of range, before normal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaterSensorViewTest {

    private static int tile(boolean offline, String... activityTypes) {
        StringBuilder activities = new StringBuilder();
        for (String type : activityTypes) {
            // Each type becomes an open activity object, and the objects are joined by commas, so
            // tile(false) sends an empty activities array.
            activities.append(activities.length() == 0 ? "" : ",").append("{\"type\": \"").append(type).append("\", \"open\": true}");
        }
        Sensor sensor = new Gson().fromJson("{\"snid\": \"S1\", \"hardwareType\": \"FourInOneSensor\", \"suspended\": false, \"offline\": "
                + offline + ", \"activities\": [" + activities + "]}", Sensor.class);
        WaterSensorView view = new WaterSensorView(RuntimeEnvironment.getApplication());
        view.setData(sensor, false);
        // The cast holds only while setData paints the container with a plain colour.
        return ((ColorDrawable) view.findViewById(R.id.container).getBackground()).getColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void offlineComesBeforeAlarmsAndAlarmsOrLimitsBeforeNormal() {
        assertEquals(color(R.color.white), tile(false));
        // An open contact-connected activity still counts as normal, so the tile stays white.
        assertEquals(color(R.color.white), tile(false, "sensor_contact_connected"));
        assertEquals(color(R.color.orange), tile(false, "SENSOR_ALARM"));
        assertEquals(color(R.color.orange), tile(false, "sensor_temperature_low"));
        assertEquals(color(R.color.orange), tile(false, "sensor_humidity_high"));
        // Offline wins even while an alarm activity is open.
        assertEquals(color(R.color.gray_light), tile(true, "sensor_alarm"));
    }
}
