/*
 * Sets the current place and its gateways on WallyApplication and checks that the two store links
 * swap their targets. With no gateway, the dashboard link leads to the starter kit and the other
 * link to the store. With one gateway it is the other way round.
 */
package com.dalravex.wally.services;

import static org.junit.Assert.assertEquals;

import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

public class WallyURLTest extends AppTest {

    private static Place place(String id) {
        Place place = new Place();
        place.setId(id);
        return place;
    }

    /** Without a hub the store links lead to the starter kit; once any place has one, to the store. */
    @Test
    public void theStoreLinksFollowWhetherAnyPlaceHasAHub() {
        WallyApplication app = (WallyApplication) RuntimeEnvironment.getApplication();
        // A place with an empty gateway list counts as a place without a hub here.
        app.setPlaceAndGateways(place("p1"), Collections.<Gateway>emptyList());
        assertEquals("http://www.retailer.example/starter-kit", WallyURL.getURLForStoreFromDashboard().toString());
        assertEquals("https://www.homestore.example/buy", WallyURL.getURLForSearsStore().toString());

        // A second place with one default Gateway is enough for both links to switch.
        app.setPlaceAndGateways(place("p2"), Collections.singletonList(new Gateway()));
        assertEquals("https://www.homestore.example/buy", WallyURL.getURLForStoreFromDashboard().toString());
        assertEquals("http://www.retailer.example/starter-kit", WallyURL.getURLForSearsStore().toString());
    }
}
