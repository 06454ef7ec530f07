/*
 * Static checks for geolocation values held as strings, plus a check of whether a field is a
 * location field. validate accepts four whitespace-separated numbers. validateNullValue recognises
 * only the exact placeholder "null 0 0", which validate itself rejects because it starts with
 * letters.
 */
package org.aldevan.taro.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.SalesforceField;

/**
 * Contains logic for validating geolocation values: both geolocation string representation and
 * null-value string representation.
 */
public final class GeolocationValidator {

    /**
     * String representation of a geolocation value without a real location.
     */
    private static final String GEOLOCATION_NULL_VALUE = "null 0 0";

    /**
     * Three numbers, each optionally preceded by one whitespace character and a sign and each
     * followed by exactly one whitespace character, then a fourth number with nothing after it; "1
     * -2.5 +3 4" matches, while "1 2 3" and "1. 2 3 4" do not.
     */
    private static final String GEOLOCATION_REGEX_PATTERN =
            "^(\\s?([+-])?[0-9]+(\\.[0-9]+)?\\s){3}" +
                    "(([+-])?[0-9]+(\\.[0-9]+)?)";

    private static final Pattern GEOLOCATION_PATTERN =
            Pattern.compile(GEOLOCATION_REGEX_PATTERN);

    private GeolocationValidator() {
    }

    /**
     * Checks whether the passed string matches the geolocation format
     * of four numbers separated by whitespace.
     *
     * @param geolocation - the geolocation string
     * @return true if string contains geolocation representation,
     * otherwise returns false in any other case, including null.
     */
    public static boolean validate(final String geolocation) {
        boolean result = false;

        if (geolocation != null) {
            // matches() requires the whole string to fit the pattern, not just a prefix, so
            // trailing text fails.
            final Matcher matcher = GEOLOCATION_PATTERN.matcher(geolocation);
            if (matcher.matches()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @return true if the passed string is 'null 0 0'
     */
    public static boolean validateNullValue(final String geolocation) {
        boolean result = false;

        // Calling equals on the constant lets a null argument return false instead of throwing.
        if (GEOLOCATION_NULL_VALUE.equals(geolocation)) {
            result = true;
        }

        return result;
    }

    public static boolean isGeolocationField(final SalesforceField salesforceField) {
        boolean result = false;

        if (FieldType.LOCATION.equals(salesforceField.getType())) {
            result = true;
        }

        return result;
    }
}
