package com.dalravex.wally.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks of form input. Each takes the text as typed (null gives false) and trims nothing.
 */
public final class InputValidationUtil {

    /**
     * The address form Android's Patterns.EMAIL_ADDRESS accepts.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * US zip (12345 or 12345-6789) or Canadian postal code (A1A 1A1 or A1A1A1), any case.
     */
    private static final Pattern ZIP_CODE = Pattern.compile("\\d{5}(-\\d{4})?|[A-Za-z]\\d[A-Za-z] ?\\d[A-Za-z]\\d");

    /**
     * Hub id: six pairs of upper-case hex digits, e.g. 00-1A-2B-3C-4D-5E.
     */
    private static final Pattern GATEWAY_ID = Pattern.compile("[0-9A-F]{2}(-[0-9A-F]{2}){5}");

    /**
     * US states, DC, territories and military codes, then the Canadian provinces and territories.
     */
    private static final Set<String> STATE_CODES = new HashSet<>(Arrays.asList((
            "AL AK AZ AR CA CO CT DE FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ"
            + " NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY DC PR GU VI AS MP AA AE AP"
            + " AB BC MB NB NL NS NT NU ON PE QC SK YT").split(" ")));

    private InputValidationUtil() {
    }

    public static boolean email(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * Non-empty; only gates a button while typing, the submit checks do the rest.
     */
    public static boolean isValidString(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean zipCode(String text) {
        return text != null && ZIP_CODE.matcher(text).matches();
    }

    /**
     * A two-letter upper-case US state or Canadian province code.
     */
    public static boolean stateCode(String text) {
        return text != null && STATE_CODES.contains(text);
    }

    public static boolean gatewayId(String text) {
        return text != null && GATEWAY_ID.matcher(text).matches();
    }
}
