/*
 * Submits the sign-in page as shown, without typing anything. It then checks what the application
 * object holds: both tokens, the identity URL, the community URL, and the finished sync on screen.
 */
package org.aldevan.taro.activities.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.activities.DashboardActivity;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

import stubs.host.Device;

/** A known user signs in on the server's page, the tokens are stored and the first sync runs. */
public class SignInTest extends OnDevice {
    @Test
    public void aKnownUserEndsOnTheDashboardWithTheFirstSyncDone() {
        device = Device.start();
        device.click("Continue");
        device.submit();

        assertTrue(device.top() instanceof DashboardActivity);
        Taro taro = Taro.getInstance();
        assertFalse(taro.getSessionToken().isEmpty());
        assertFalse(taro.getRefreshToken().isEmpty());
        // The identity URL is the community URL followed by a fixed /id/ path taken from the
        // server's reply.
        assertEquals(server.communityUrl() + "/id/00D000000000001AAA/005000000000001AAA", taro.getIdentityUrl());
        assertEquals(server.communityUrl(), taro.getCommunityURL());
        // stored encrypted: the plain token is nowhere in the preference file
        assertFalse(taro.getSharedPreferences("taro", 0).getAll().toString().contains(taro.getSessionToken()));
        assertTrue(device.screen(), device.screen().contains("Sync complete"));
    }
}
