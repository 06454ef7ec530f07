package org.aldevan.taro.utilities;

import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.network.WebUtils;

public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Parse URL fragment into key-value map. URL fragment contains all
     * parameter names and values after '#' sign.
     *
     * @param url complete URL as string object.
     * @return Key-value map where key is parameter name, value is parameter value.
     */
    public static Map<String, String> getFragmentParamsFromURL(String url) {
        Map<String, String> params;
        // Everything after the first '#' is parsed; no '#' yields an empty mutable map.
        int fragmentPosition = url.indexOf('#');

        if (fragmentPosition >= 0) {
            String paramsAsString = url.substring(fragmentPosition + 1);
            params = WebUtils.convertFormPayloadToMap(paramsAsString);
        } else {
            params = new HashMap<>();
        }
        return params;
    }

    /**
     * Parse URL query into key-value map. URL query contains all
     * parameter names and values after '?' sign.
     *
     * @param url complete URL as string object.
     * @return Key-value map where key is parameter name, value is parameter value.
     */
    public static Map<String, String> getQueryParamsFromURL(String url) {
        Map<String, String> params;
        int beginIndex = url.indexOf('?');

        if (beginIndex >= 0) {
            // Get the index of '#' character
            int endIndex = url.indexOf('#');
            String paramsAsString;
            if (endIndex >= 0) {
                paramsAsString = url.substring(beginIndex + 1, endIndex);
            } else {
                paramsAsString = url.substring(beginIndex + 1);
            }

            params = WebUtils.convertFormPayloadToMap(paramsAsString);
        } else {
            params = new HashMap<>();
        }
        return params;
    }

    /**
     * Parse URL for SalesForce user ID.
     *
     * @param url - SalesForce URL address.
     * @return user ID from SalesForce URL.
     */
    public static String getSalesForceUserIdFromURL(String url) {
        String userId = "";
        if (!url.isEmpty()) {
            // Returns the text after the last '/', the whole URL when none exists, and an empty
            // string for an empty URL or one ending in '/'.
            userId = url.substring(url.lastIndexOf('/') + 1);
        }
        return userId;
    }

}
