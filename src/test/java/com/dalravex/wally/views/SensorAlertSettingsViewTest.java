/*
 * Builds SensorAlertSettingsView from JSON sensors under the app theme and checks what its
 * sections show and what its listener reports. Each built view gets a listener that appends every
 * callback to reported as a string, so the tests compare callbacks and their order as text. The
 * account, set per test for the temperature unit, is cleared afterwards. Stored limits are in
 * Celsius and shown in the account's unit, a missing end shows as OFF, and sections the sensor
 * lacks are hidden.
 */
package com.dalravex.wally.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.Thresholds;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorAlertSettingsViewTest {

    /** What the view reported, in order: "max min hMax hMin" or "contact on|off". */
    private final List<String> reported = new ArrayList<>();

    private SensorAlertSettingsView view(String sensorJson) {
        // Wraps the application in the app theme so the view inflates with the app's styles.
        SensorAlertSettingsView v = new SensorAlertSettingsView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        v.setOnSensorAlertSettingsChangedListener(new SensorAlertSettingsView.OnSensorAlertSettingsChangedListener() {
            @Override
            public void onTemperatureHumidityThresholdsChanged(double maxTemp, double minTemp, int maxHumidity, int minHumidity) {
                reported.add(maxTemp + " " + minTemp + " " + maxHumidity + " " + minHumidity);
            }

            @Override
            public void onContactStatusAlertSettingsChanged(boolean on) {
                reported.add("contact " + (on ? "on" : "off"));
            }
        });
        // The listener is set before setData, so any report from setData would be caught; the
        // contact test checks that there is none.
        v.setData(new Gson().fromJson(sensorJson, Sensor.class));
        return v;
    }

    private static String shown(View v, int section, int label) {
        // The label is looked up inside the section, because every section reuses the same item
        // ids.
        return ((TextView) v.findViewById(section).findViewById(label)).getText().toString();
    }

    private static void tapDefault(View v, int section) {
        ViewGroup group = (ViewGroup) v.findViewById(section);
        // The section's last child is taken as its default button.
        group.getChildAt(group.getChildCount() - 1).performClick();
    }

    @After
    public void noAccount() {
        WallyApplication.setAccount(null);
    }

    @Test
    public void storedLimitsShowInTheAccountsUnitTheEndsAsOffAndOnlyTheSectionsTheSensorHas() {
        WallyApplication.setAccount(new Gson().fromJson("{tempUnit:'C'}", Account.class));
        String leak = "{hardwareType:'FourInOneSensor',location:{functionalType:'LEAK'},thresholds:{TEMP:{min:4.0,max:60.0},RH:{max:70.0}}}";
        SensorAlertSettingsView v = view(leak);
        // min 4.0 and max 60.0 show as 4°C and 60°C; the humidity min is absent, so its low end
        // reads OFF.
        assertEquals("4°C", shown(v, R.id.alert_settings_temperetaure, R.id.item_threshold_setting_textview_low_value));
        assertEquals("60°C", shown(v, R.id.alert_settings_temperetaure, R.id.item_threshold_setting_textview_high_value));
        assertEquals("OFF", shown(v, R.id.alert_settings_humidity, R.id.item_threshold_setting_textview_low_value));
        assertEquals("70%", shown(v, R.id.alert_settings_humidity, R.id.item_threshold_setting_textview_high_value));
        // For a LEAK location the contact section stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.alert_settings_contact_container).getVisibility());

        WallyApplication.setAccount(new Gson().fromJson("{tempUnit:'F'}", Account.class));
        v = view(leak);
        // The same Celsius limits converted: 4 * 9/5 + 32 = 39.2 shows as 39°F, and 60 gives
        // 140°F.
        assertEquals("39°F", shown(v, R.id.alert_settings_temperetaure, R.id.item_threshold_setting_textview_low_value));
        assertEquals("140°F", shown(v, R.id.alert_settings_temperetaure, R.id.item_threshold_setting_textview_high_value));

        // a contact sensor used as one: no humidity, the contact switch as stored; its tap reports
        v = view("{hardwareType:'GenericContactSensor',location:{functionalType:'CONTACT'},contactThresholds:{CONN:{enabled:true}}}");
        // This sensor has no thresholds, so its temperature high end is OFF; it has no humidity
        // feature, so that section is hidden.
        assertEquals("OFF", shown(v, R.id.alert_settings_temperetaure, R.id.item_threshold_setting_textview_high_value));
        assertEquals(View.GONE, v.findViewById(R.id.alert_settings_humidity).getVisibility());
        CompoundButton contact = (CompoundButton) v.findViewById(R.id.alert_settings_contact_switch);
        assertTrue(v.findViewById(R.id.alert_settings_contact_container).getVisibility() == View.VISIBLE && contact.isChecked());
        // setData did not call the listener; only the click does, and it reports the switch's new
        // state, off after stored on.
        assertTrue(reported.isEmpty());
        contact.performClick();
        assertEquals("[contact off]", reported.toString());
    }

    @Test
    public void defaultButtonsTakeTheServersLimitsOrTurnTheLimitsOff() {
        SensorAlertSettingsView v = view("{hardwareType:'FourInOneSensor',thresholds:{TEMP:{min:10.0,max:20.0},RH:{min:30.0,max:50.0}}}");
        // no defaults loaded yet: both ends, i.e. no limits
        tapDefault(v, R.id.alert_settings_temperetaure);
        // 61.0 and -21.0 are the far ends of the temperature range; humidity passes through as
        // stored, 50 and 30.
        assertEquals("61.0 -21.0 50 30", reported.get(0));

        // Defaults arrive after the view is built and are kept for the following taps.
        v.setDefaultThresholds(new Gson().fromJson("{TEMP:{min:0.0,max:7.0},RH:{min:20.0,max:80.9}}", Thresholds.class));
        tapDefault(v, R.id.alert_settings_humidity);
        tapDefault(v, R.id.alert_settings_temperetaure);
        // The humidity button reports 80.9 truncated to 80 and 20, with temperature still at the
        // ends from the first tap; the temperature button then reports the defaults 7.0 and 0.0
        // alongside the new humidity.
        assertEquals("61.0 -21.0 80 20", reported.get(1));
        assertEquals("7.0 0.0 80 20", reported.get(2));
        // The humidity label follows the default just taken.
        assertEquals("80%", shown(v, R.id.alert_settings_humidity, R.id.item_threshold_setting_textview_high_value));
    }
}
