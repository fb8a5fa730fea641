package com.dalravex.wally.testing;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.dalravex.wally.WallyActivity;
import com.dalravex.wally.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that drive the app from its start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String DEMO_EMAIL = "demo@wally.example";
    public static final String DEMO_PASSWORD = "Password1";

    protected final Host host = new Host();

    @Before
    public void startStandIn() {
        StandIn.start();
        StandIn.reset();
    }

    /** Ends the app's activities; the application's onTerminate then stops its request services. */
    @After
    public void endApp() {
        host.finishAll();
    }

    /** Launches the app and accepts the EULA, which a first run shows; the sign-in form follows. */
    protected void launchAndAcceptEula() {
        host.launch();
        host.tap("Continue");
        host.tap("Accept");
        host.await("the sign-in form", () -> host.shows("Sign In"));
    }

    /** From the first start, signs in as a user does and waits for the dashboard. */
    protected WallyActivity signIn(String email, String password) {
        launchAndAcceptEula();
        host.type("Email", email);
        host.type("Password", password);
        host.tap("Sign In");
        return host.current(WallyActivity.class);
    }

    /** Whatever can read the app's preferences finds neither the password nor its Base64. */
    protected static void assertPasswordNotReadable(String password) {
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored, stored.contains(password) || stored.contains(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP)));
    }
}
