/*
 * Checks how URLValidator cleans what the user typed and then judges it: cleaning turns the typed
 * text into a bare address, and only http or https addresses pass the server check, while only
 * https passes the secure one.
 */
package org.aldevan.taro.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the URL-setting screen runs on Continue, in its order: clean up, server URL, https. */
public class URLValidatorTest {
    private static String cleaned(String typed) {
        return URLValidator.trimLastSlash(URLValidator.trimTrailingSpaces(URLValidator.removeNewLineChar(typed)));
    }

    @Test
    public void theUntouchedPromptIsNoServerUrl() {
        // The prompt still holds its newline where the host would go, and it must not pass as a
        // server URL even after cleaning.
        assertFalse(URLValidator.validateServerURL(cleaned("https://\n.force.com/taroworks")).isURLValid());
    }

    @Test
    public void aTypedUrlIsCleanedAndOnlyHttpsPassesTheSecureCheck() {
        String url = cleaned("https://127.0.0.1:8443/  ");
        assertEquals("https://127.0.0.1:8443", url);
        assertTrue(URLValidator.validateServerURL(url).isURLValid());
        assertTrue(URLValidator.validateSecureProtocol(url).isURLValid());
        assertTrue(URLValidator.validateServerURL("http://127.0.0.1:8080").isURLValid());
        assertFalse(URLValidator.validateSecureProtocol("http://127.0.0.1:8080").isURLValid());
        assertFalse(URLValidator.validateServerURL("ftp://127.0.0.1").isURLValid());
    }
}
