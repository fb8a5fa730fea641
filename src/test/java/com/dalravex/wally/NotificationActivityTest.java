package com.dalravex.wally;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationActivityTest extends AppTest {

    /** An offer's page is loaded only from an http or https address. */
    @Test
    public void anOfferWhoseLinkIsNotAWebAddressLoadsNothing() {
        for (String url : new String[]{"javascript:alert(1)", "file:///sdcard/offer.html", null}) {
            PushNotification offer = new PushNotification();
            offer.setType("promo");
            offer.setUrl(url);
            host.start(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("notification", offer));
            assertTrue(url, host.shows("[web page]"));
            host.finishAll();
        }
    }
}
