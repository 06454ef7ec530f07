/*
 * On a fresh device start with no server URL stored, expects the URL setting screen to be on top.
 * It prints the screen text first.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.junit.Test;

import stubs.host.Device;

public class StartTest extends OnDevice {
    @Test
    public void withNoServerUrlTheDashboardLeadsToTheUrlSettingScreen() {
        device = Device.start();
        // The screen is printed so the output shows what was displayed if the check below fails.
        System.out.println(device.screen());
        assertTrue(device.top() instanceof OAuthUrlSettingActivity);
    }
}
