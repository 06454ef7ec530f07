package org.aldevan.taro.activities.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

import stubs.host.Device;

/** The URL-setting screen takes the demo server from the demo file, checks it and opens sign-in. */
public class UrlSettingTest extends OnDevice {
    @Test
    public void theDemoServerIsFilledInCheckedAndSignInOpens() {
        device = Device.start();
        assertTrue(device.top() instanceof OAuthUrlSettingActivity);
        assertTrue(device.screen().contains(server.communityUrl()));

        device.click("Continue");

        assertTrue(device.top() instanceof OAuthLoginActivity);
        // The screen text is passed as the failure message, so a failed check prints what the
        // sign-in screen showed.
        assertTrue(device.screen(), device.screen().contains("username: fieldworker@demo.example"));
        assertEquals(server.communityUrl(), Taro.getInstance().getServerURLPrompt());
    }
}
