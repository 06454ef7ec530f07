/*
 * Offers separate string clean-up steps and two checks, each of which returns the URL together
 * with a verdict in a URLValidationResult. Nothing is chained, so callers pick the order.
 */
package org.aldevan.taro.validators;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Cleans up and checks the server URL the user enters.
 */
public final class URLValidator {

    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private URLValidator() {}

    public static String removeNewLineChar(String url) {
        // Removes every CR and LF anywhere in the string, not only at the end.
        return url.replace("\n", "").replace("\r", "");
    }

    public static String trimTrailingSpaces(String url) {
        return url.replaceAll("\\s+$", "");
    }

    public static String trimLastSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Valid when the URL is an http or https URL with a host name, e.g. "https://example.org/path".
     */
    public static URLValidationResult validateServerURL(String url) {
        boolean valid;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            valid = (HTTP.equalsIgnoreCase(scheme) || HTTPS.equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            valid = false;
        }
        return new URLValidationResult(valid, url);
    }

    /**
     * Valid when the URL uses https.
     */
    public static URLValidationResult validateSecureProtocol(String url) {
        return new URLValidationResult(url.regionMatches(true, 0, HTTPS + "://", 0, HTTPS.length() + 3), url);
    }

    public static final class URLValidationResult {
        private final boolean mURLValid;
        private final String mUrl;

        private URLValidationResult(boolean urlValid, String url) {
            mURLValid = urlValid;
            mUrl = url;
        }

        public boolean isURLValid() {
            return mURLValid;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
