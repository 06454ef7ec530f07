/*
 * Builds header maps and form-style payload strings for network requests, and wipes WebView
 * cookies and stored credentials. Every header builder returns a new HashMap that callers may
 * change freely. The builders mix the app version code, device identifiers and an "Authorization"
 * entry whose value is "Bearer " plus the session token. These values are read from the shared
 * Taro instance each time a builder is called, so a token change shows up in the next map built.
 */
package org.aldevan.taro.network;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;

public final class WebUtils {

    /**
     * Fetched once when the class loads; its getters are still called on every header build, so
     * their current values are used.
     */
    private static final Taro TARO = Taro.getInstance();

    private WebUtils() {
        // hidden constructor so class cannot be instantiated.
    }

    public static Map<String, String> getEmptyHeaders() {
        return new HashMap<String, String>();
    }

    /**
     * Writes key=value pairs joined by "&" with no URL encoding, in the map's iteration order, so
     * a HashMap gives no fixed order. For example, {a=1, b=2} may become "a=1&b=2" or "b=2&a=1".
     * An empty map gives "", and a null value is written as "null".
     */
    public static String convertMapToFormPayload(Map<String, String> map) {
        StringBuilder formPayload = new StringBuilder();
        int entryIndex = 0;
        for (String key : map.keySet()) {
            String value = map.get(key);
            formPayload.append(key).append("=").append(value);
            entryIndex++;
            // Counting entries against the map size keeps a "&" from being added after the last
            // pair.
            if (entryIndex != map.size())
                formPayload.append("&");
        }
        return formPayload.toString();
    }

    /**
     * Splits on "&" and then on "=", keeping only the parts at index 0 and 1. "a=b=c" maps a to b.
     * A repeated key keeps its last value. A pair with no value, such as "a=" or "a", or an empty
     * payload, leaves no index 1 and throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> convertFormPayloadToMap(String payload) {
        Map<String, String> map = new HashMap<String, String>();
        String[] pairs = payload.split("&");
        for (String s : pairs) {
            String[] keyAndValue = s.split("=");
            map.put(keyAndValue[0], keyAndValue[1]);
        }
        return map;
    }

    public static Map<String, String> getGeneralHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("version", Integer.toString(TARO.getAppVersionCode()));
        headers.put("imei", TARO.getIMEI());
        headers.put("deviceId", TARO.getDeviceId_2());
        return headers;
    }

    public static Map<String, String> getUpdateCheckHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(getSessionTokenHeader(), getSessionTokenWithPrefixIfNeeded());
        headers.put("version", Integer.toString(TARO.getAppVersionCode()));
        return headers;
    }

    /**
     * The char array is turned into a String, and the "pass" header holds the password as plain
     * text.
     */
    public static Map<String, String> getLoginHeaders(String userName, char[] password) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("user", userName);
        headers.put("pass", new String(password));
        headers.put("version", Integer.toString(TARO.getAppVersionCode()));
        return headers;
    }

    public static Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(getSessionTokenHeader(), getSessionTokenWithPrefixIfNeeded());
        headers.put("version", Integer.toString(TARO.getAppVersionCode()));
        headers.put("Content-type", "application/json");
        return headers;
    }

    /**
     * Unlike the no-argument overload, this adds cascadingSelectId and deviceId and sets no
     * Content-type.
     */
    public static Map<String, String> getRequestHeaders(String cascadingSelectId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("cascadingSelectId", cascadingSelectId);
        headers.put("deviceId", TARO.getDeviceId_2());
        headers.put(getSessionTokenHeader(), getSessionTokenWithPrefixIfNeeded());
        headers.put("version", Integer.toString(TARO.getAppVersionCode()));
        return headers;
    }

    /**
     * Carries no version header, unlike the other session-token builders.
     */
    public static Map<String, String> getResourceHeaders(String resourceId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(getSessionTokenHeader(), getSessionTokenWithPrefixIfNeeded());
        headers.put("resourceId", resourceId);
        headers.put("Content-type", "application/json");
        return headers;
    }

    public static String getSessionTokenHeader() {
        return "Authorization";
    }

    /**
     * Always adds the "Bearer " prefix. A null token becomes "Bearer null" through string
     * concatenation.
     */
    public static String getSessionTokenWithPrefixIfNeeded() {
        String bearerHeaderPrefix = "Bearer ";
        String sessionToken = TARO.getSessionToken();
        return bearerHeaderPrefix + sessionToken;

    }

    /**
     * Clears everything without any check for OAuth2. CookieSyncManager is created first, as older
     * Android versions require before CookieManager is used.
     */
    @SuppressWarnings("deprecation")
    public static void clearCookiesAndWebViewDatabaseIfUsingOAuth2(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(context);
        webViewDatabase.clearFormData();
        webViewDatabase.clearHttpAuthUsernamePassword();
        webViewDatabase.clearUsernamePassword();
    }

}
