/*
 * Pins down what InputValidationUtil accepts for emails, non-empty strings, postal codes,
 * two-letter region codes and hub ids, each checked against good values and a list of bad ones
 * that includes null and empty. Each bad value is passed as the assertion message, so a failure
 * names it.
 */
package com.dalravex.wally.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputValidationUtilTest {

    @Test
    public void email() {
        assertTrue(InputValidationUtil.email("ann.lee+home@mail.example.com"));
        // Both an inner and a leading space fail, so the check does not trim.
        for (String bad : new String[]{null, "", "ann", "ann@", "@mail.example", "ann@mail", "ann lee@mail.example", " ann@mail.example"}) {
            assertFalse(bad, InputValidationUtil.email(bad));
        }
    }

    @Test
    public void isValidString() {
        assertTrue(InputValidationUtil.isValidString("a"));
        assertFalse(InputValidationUtil.isValidString(""));
        assertFalse(InputValidationUtil.isValidString(null));
    }

    @Test
    public void zipCode() {
        // Letter-digit codes pass in either case and with or without the middle space.
        for (String good : new String[]{"53703", "53703-1234", "K1A 0B1", "k1a0b1"}) {
            assertTrue(good, InputValidationUtil.zipCode(good));
        }
        for (String bad : new String[]{null, "", "5370", "537031", "53703-12", "K1A 0B", "KKA 0B1", " 53703"}) {
            assertFalse(bad, InputValidationUtil.zipCode(bad));
        }
    }

    @Test
    public void stateCode() {
        assertTrue(InputValidationUtil.stateCode("WI"));
        assertTrue(InputValidationUtil.stateCode("ON"));
        // Unlike postal codes, case matters here, and "XX" fails although it has the right shape,
        // so the format alone is not enough.
        for (String bad : new String[]{null, "", "W", "WIS", "wi", "XX"}) {
            assertFalse(bad, InputValidationUtil.stateCode(bad));
        }
    }

    @Test
    public void gatewayId() {
        assertTrue(InputValidationUtil.gatewayId("00-1A-2B-3C-4D-5E"));
        // Exactly six hyphen-separated pairs of upper-case hex digits pass; no hyphens, five
        // pairs, lower case or a non-hex 'G' fail.
        for (String bad : new String[]{null, "", "001A2B3C4D5E", "00-1A-2B-3C-4D", "00-1a-2b-3c-4d-5e", "00-1G-2B-3C-4D-5E"}) {
            assertFalse(bad, InputValidationUtil.gatewayId(bad));
        }
    }
}
