/*
 * Gives PropertyFragment1's thermostat listener made-up Retrofit HTTP failures and reads the
 * private isThermostatsLoaded flag by reflection. This checks which statuses count as finished
 * loading. httpFailure wraps a Retrofit error that carries only the status into the SpiceException
 * that the listener receives.
 */
package com.dalravex.wally.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.octo.android.robospice.persistence.exception.SpiceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PropertyFragment1ThermostatsTest {

    private static SpiceException httpFailure(int status) {
        String url = "https://api.backend.example/v2/places/p1/nest/thermostats";
        Response response = new Response(url, status, "", Collections.<Header>emptyList(), null);
        return new SpiceException(RetrofitError.httpError(url, response, null, null));
    }

    private static boolean thermostatsLoaded(PropertyFragment1 fragment) throws Exception {
        // Reflection is needed because the flag is private; renaming the field makes this test
        // fail with NoSuchFieldException.
        Field field = PropertyFragment1.class.getDeclaredField("isThermostatsLoaded");
        field.setAccessible(true);
        return field.getBoolean(fragment);
    }

    /** A place without thermostats answers 4xx; the dashboard must still finish loading. */
    @Test
    public void aClientErrorMarksThermostatsLoadedAndAServerErrorDoesNot() throws Exception {
        PropertyFragment1 fragment = new PropertyFragment1();
        // One fragment serves both calls. The 503 has to leave the flag false first, otherwise the
        // later 404 check could not tell which status set it.
        fragment.new GetThermostatsRequestListener().onRequestFailure(httpFailure(503));
        assertFalse(thermostatsLoaded(fragment));

        fragment.new GetThermostatsRequestListener().onRequestFailure(httpFailure(404));
        assertTrue(thermostatsLoaded(fragment));
    }
}
