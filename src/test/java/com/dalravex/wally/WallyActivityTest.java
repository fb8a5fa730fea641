/*
 * Checks the drawer's events badge by feeding alarm counts straight to WallyActivity's count
 * listener after the demo sign-in, then reading the badge's visibility and text.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.dalravex.wally.model.Count;
import com.dalravex.wally.testing.AppTest;
import com.google.gson.Gson;

import org.junit.Test;

public class WallyActivityTest extends AppTest {

    /** The drawer's events badge: hidden without alarms, the number up to 99, then "99⁺". */
    @Test
    public void theEventsBadgeHidesWithoutAlarmsAndStopsAt99() {
        WallyActivity wally = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        TextView badge = wally.findViewById(R.id.textview_count);
        // Each case is a JSON count literal paired with the expected text, or with null when the
        // badge must be GONE; "null" makes the count itself a JSON null.
        String[][] cases = {{"0", null}, {"null", null}, {"7", "7"}, {"99", "99"}, {"150", "99⁺"}};
        for (String[] c : cases) {
            // The listener is called directly with a Count parsed by Gson. c[0] labels each
            // assertion, so a failure names its case.
            wally.new AlarmedActivityCountRequestListener().onRequestSuccess(new Gson().fromJson("{\"count\": " + c[0] + "}", Count.class));
            if (c[1] == null) {
                assertEquals(c[0], View.GONE, badge.getVisibility());
            } else {
                assertEquals(c[0], View.VISIBLE, badge.getVisibility());
                assertEquals(c[1], badge.getText().toString());
            }
        }
    }
}
