/*
 * Signs a device in, expires every access token on the test server and syncs. The sync must still
 * complete, with a new session token.
 */
package org.aldevan.taro.network;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

import stubs.host.Device;

/** An expired session is refreshed with the refresh token and the request goes on (OAuth2WebAgentDecorator). */
public class SessionRefreshTest extends OnDevice {
    @Test
    public void anExpiredSessionIsRefreshedAndTheSyncCompletes() {
        // Starts a fresh device and goes through the first screens until the app holds a session.
        device = Device.start();
        device.click("Continue");
        device.submit();
        device.click("OK");
        // The token from before expiry is kept so it can be compared after the sync.
        String expired = Taro.getInstance().getSessionToken();

        // After this call, the next request made with the old token is refused, which forces a
        // refresh.
        server.expireAccessTokens();
        device.click("Sync");

        assertTrue(device.screen(), device.screen().contains("Sync complete"));
        // A changed token shows that the sync completed through a refresh and not with the old
        // session.
        assertNotEquals(expired, Taro.getInstance().getSessionToken());
    }
}
