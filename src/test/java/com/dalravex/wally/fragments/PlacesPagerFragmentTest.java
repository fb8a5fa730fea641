/*
 * Signs in with an account that has two places, taps the second place's tab and checks that
 * LocalUserState's current place follows it. It then opens the events screen and checks that its
 * ViewPager starts on that same place. The events helper finds the pager through the fragment tag
 * and returns null until both the fragment and its view exist, so the await can keep polling
 * without a null dereference.
 */
package com.dalravex.wally.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dalravex.wally.R;
import com.dalravex.wally.WallyActivity;
import com.dalravex.wally.model.LocalUserState;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;

import org.junit.Test;

public class PlacesPagerFragmentTest extends AppTest {

    /** One tab per place; the place a user turns to is the one the events screen opens on. */
    @Test
    public void eachPlaceHasATabAndTheChosenPlaceCarriesToTheEventsScreen() {
        // Creates the account with Cabin and Lake House as its places, so the sign-in below leads
        // to a dashboard with two place tabs.
        StandIn.control("POST", "accounts", "{\"email\": \"two@wally.example\", \"password\": \"Password1\", \"places\": [\"Cabin\", \"Lake House\"]}");
        WallyActivity wally = signIn("two@wally.example", "Password1");
        host.await("both places' tabs", () -> host.shows("Cabin") && host.shows("Lake House"));

        host.tap("Lake House");
        assertEquals("Lake House", LocalUserState.getInstance().getCurrentPlace().getLabel());

        host.tap("Events"); // the toolbar's badge
        // The pager is read again on every poll, until the fragment's view exists and its adapter
        // holds one page per place.
        host.await("the events screen's places", () -> events(wally) != null && events(wally).getAdapter().getCount() == 2);
        ViewPager pages = events(wally);
        // Lake House is the second place, so page index 1 is expected.
        assertEquals(1, pages.getCurrentItem());
        assertTrue(host.shows("EVENTS"));
    }

    private static ViewPager events(WallyActivity wally) {
        Fragment events = wally.getSupportFragmentManager().findFragmentByTag("ActivitiesFragment");
        return events == null || events.getView() == null ? null : (ViewPager) events.getView().findViewById(R.id.pager);
    }
}
