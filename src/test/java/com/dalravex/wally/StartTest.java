package com.dalravex.wally;

import static org.junit.Assert.assertTrue;

import com.dalravex.wally.testing.AppTest;

import org.junit.Test;

public class StartTest {

    public static class FirstRun extends AppTest {
        @Test
        public void theLauncherOpensTheEulaFirst() {
            host.launch();
            host.current(EulaActivity.class);
            assertTrue(host.shows("End User License Agreement"));
        }
    }

    public static class SignIn extends AppTest {
        @Test
        public void signingInWithAnAccountTheServerHoldsShowsItsDashboard() {
            signIn(DEMO_EMAIL, DEMO_PASSWORD);
            host.await("the demo place's sensors", () -> host.shows("Water Heater"));
            assertTrue(host.shows("DASHBOARD"));
            assertTrue(host.shows("Home"));
        }
    }
}
