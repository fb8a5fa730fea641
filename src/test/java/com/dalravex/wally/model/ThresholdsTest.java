/*
 * Builds Thresholds from temperature limits and a humidity maximum and checks that equals and
 * hashCode follow those values, including a null limit compared with a set one.
 */
package com.dalravex.wally.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ThresholdsTest {

    private static Thresholds thresholds(Double tempMin, Double tempMax, Double rhMax) {
        TEMP_ temp = new TEMP_();
        temp.setMin(tempMin);
        temp.setMax(tempMax);
        RH_ rh = new RH_();
        rh.setMax(rhMax);
        // The with methods chain, so each call returns a Thresholds on which the next one can be
        // set.
        return new Thresholds().withTEMP(temp).withRH(rh);
    }

    @Test
    public void equalByLimitValues() {
        Thresholds a = thresholds(5.0, 30.0, 80.0);
        assertEquals(a, thresholds(5.0, 30.0, 80.0));
        assertEquals(a.hashCode(), thresholds(5.0, 30.0, 80.0).hashCode());
        assertNotEquals(a, thresholds(5.0, 31.0, 80.0));
        assertNotEquals(a, thresholds(5.0, 30.0, null));
        assertNotEquals(a, thresholds(null, 30.0, 80.0));
    }
}
