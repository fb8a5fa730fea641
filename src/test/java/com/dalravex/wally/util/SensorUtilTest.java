/*
 * Checks how SensorUtil turns a sensor's state into tile text: the values label in the account's
 * temperature unit, the open/closed word and how long it has held, and whether the contact feature
 * and its alert are on. Sensors and accounts are built from lenient Gson JSON. The account is
 * global, set through WallyApplication, and cleared after each test so no unit carries into the
 * next. sensor and account are package-visible because WallyUtilSensorTest reuses them.
 */
package com.dalravex.wally.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Sensor;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorUtilTest {

    static Sensor sensor(String json) {
        return new Gson().fromJson(json, Sensor.class);
    }

    static void account(String tempUnit) {
        // Only tempUnit is set; every other account field keeps Gson's default.
        WallyApplication.setAccount(new Gson().fromJson("{tempUnit:'" + tempUnit + "'}", Account.class));
    }

    private static String label(String json) {
        return SensorUtil.getValuesLabelSpannable(sensor(json), RuntimeEnvironment.getApplication()).toString();
    }

    private static String since(long agoMillis) {
        // Builds the UTC timestamp agoMillis before now in the form a CONTACT state's 'at'
        // carries, so the since text can be checked against a known age.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = f.format(new Date(System.currentTimeMillis() - agoMillis));
        return SensorUtil.getSensorContactValueSinceString(sensor("{state:{CONTACT:{value:0,at:'" + at + "'}}}"));
    }

    @After
    public void noAccount() {
        WallyApplication.setAccount(null);
    }

    @Test
    public void tileValuesFollowTheAccountsUnitAndLeaveOutWhatIsMissing() {
        String all = "{state:{TEMP:{value:21.7},RH:{value:45.9},CONTACT:{value:1}},location:{functionalType:'contact'}}";
        // no account yet: Celsius, truncated
        assertEquals("21°C / 45% / Open", label(all));
        account("F");
        // 21.7 * 9/5 + 32 = 71.06, shown as 71°F; humidity does not depend on the unit.
        assertEquals("71°F / 45% / Open", label(all));
        account("C");
        assertEquals("21°C / 45% / Open", label(all));
        // the contact value only for a location used as open/closed; a missing value goes with its divider
        assertEquals("45% / Closed", label("{state:{RH:{value:45.0},CONTACT:{value:0}},location:{functionalType:'CONTACT'}}"));
        // The match on functionalType ignores case: 'contact' above and 'CONTACT' here both bring
        // the contact word.
        assertEquals("45%", label("{state:{RH:{value:45.0},CONTACT:{value:0}},location:{functionalType:'LEAK'}}"));
        // A sensor with no state at all gives an empty label, not dashes.
        assertEquals("", label("{}"));
    }

    @Test
    public void contactStateSinceWhenAndWhetherItIsUsedOrAlerted() {
        assertEquals("Closed", SensorUtil.getSensorContactValueString(sensor("{state:{CONTACT:{value:0}}}")));
        assertEquals("Open", SensorUtil.getSensorContactValueString(sensor("{state:{CONTACT:{value:1}}}")));
        // A missing CONTACT state reads as Open, while a null sensor reads as "--".
        assertEquals("Open", SensorUtil.getSensorContactValueString(sensor("{}")));
        assertEquals("--", SensorUtil.getSensorContactValueString(null));

        // The extra 500 ms keeps the age from dropping below the whole unit between formatting and
        // the check; ten days count as 1 whole week.
        assertEquals("for 30 seconds", since(30_500));
        assertEquals("for 5 mins", since(5 * 60_000 + 500));
        assertEquals("for 2 hours", since(2 * 3600_000 + 500));
        assertEquals("for 1 weeks", since(10 * 86400_000L));
        assertEquals("for over a month", since(40 * 86400_000L));
        // Without an 'at' time there is no age to show, so the text is empty.
        assertEquals("", SensorUtil.getSensorContactValueSinceString(sensor("{state:{CONTACT:{value:0}}}")));

        assertTrue(SensorUtil.isContactFunctionalityEnabled(sensor("{location:{functionalType:'contact'}}")));
        assertFalse(SensorUtil.isContactFunctionalityEnabled(sensor("{location:{functionalType:'LEAK'}}")));
        assertFalse(SensorUtil.isContactFunctionalityEnabled(sensor("{}")));

        // Only an enabled CONN threshold counts; DISCONN alone, or CONN without enabled, does not.
        assertTrue(SensorUtil.isContactThresholdEnabled(sensor("{contactThresholds:{CONN:{enabled:true}}}")));
        assertFalse(SensorUtil.isContactThresholdEnabled(sensor("{contactThresholds:{DISCONN:{enabled:true}}}")));
        assertFalse(SensorUtil.isContactThresholdEnabled(sensor("{contactThresholds:{CONN:{}}}")));
    }
}
