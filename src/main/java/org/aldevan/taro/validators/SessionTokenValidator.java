/*
 * Checks a session-token response and keeps the last one that passed in a static field shared by
 * the whole process. validateSessionId strips all whitespace and accepts the result only if it is
 * exactly 32 characters long, storing it for getSessionId. setSessionId overwrites the stored
 * value directly, with no check.
 */
package org.aldevan.taro.validators;

/**
 * Contains logic for sessionId validation
 */
public final class SessionTokenValidator {

    private static final int SESSION_ID_LENGTH = 32;

    // Last valid session id; access is not synchronized.
    private static String sSessionId;

    private SessionTokenValidator() {
    }

    /**
     * A null response gives an empty string, which then fails the length check instead of
     * throwing.
     */
    private static String removeWhiteSpaces(final String response) {
        final StringBuilder sessionToken = new StringBuilder();
        if (response != null) {
            final String r = response.replaceAll("\\r|\\n|\\s", "");
            sessionToken.append(r);
        }

        return sessionToken.toString();
    }

    public static boolean validateSessionId(final String response) {
        boolean isValid = false;

        final String sessionToken = removeWhiteSpaces(response);

        if (SESSION_ID_LENGTH == sessionToken.length()) {
            isValid = true;
            // Only a passing token is stored; a failed check leaves the previously stored id in
            // place.
            sSessionId = sessionToken;
        }

        return isValid;
    }

    public static String getSessionId() {
        return sSessionId;
    }

    public static void setSessionId(final String sessionToken) {
        sSessionId = sessionToken;
    }
}
