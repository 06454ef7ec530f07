/*
 * Signs in with a fresh device start and a first sync, then logs out from Settings. It expects the
 * sign-in screen, empty session and refresh tokens, and a server that no longer accepts the old
 * token. The token is read before logout so that the revoke request can use it afterwards.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.activities.authentication.OAuthLoginActivity;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

import stubs.host.Device;

/** Settings → Log out runs the last upload, revokes the session on the server and goes back to sign-in. */
public class LogoutTest extends OnDevice {
    @Test
    public void logoutRevokesTheSessionClearsTheTokensAndShowsSignIn() throws Exception {
        device = Device.start();
        device.click("Continue");
        device.submit();
        device.click("OK");
        String token = Taro.getInstance().getSessionToken();

        device.click("Settings");
        device.click("Log out");
        // The second Log out answers the confirmation that follows the first.
        device.click("Log out");
        assertTrue(device.screen(), device.screen().contains("Sync complete"));
        device.click("OK");

        assertTrue(device.top() instanceof OAuthLoginActivity);
        assertTrue(Taro.getInstance().getSessionToken().isEmpty());
        assertTrue(Taro.getInstance().getRefreshToken().isEmpty());
        // the server no longer knows the token: revoking it again is refused
        URL revoke = new URL(server.communityUrl() + "/services/oauth2/revoke?token=" + token);
        // The connection is opened only to read the status code. 400 shows that the server no
        // longer knows the token, which proves logout revoked it there.
        assertEquals(400, ((HttpURLConnection) revoke.openConnection()).getResponseCode());
    }
}
