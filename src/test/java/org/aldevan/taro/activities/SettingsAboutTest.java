/*
 * Signs in and expects Settings to show the About row with the version, the build and the
 * community URL of the server in use.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.junit.Test;

/** Settings shows the version, the build number and the server the app signed in to. */
public class SettingsAboutTest extends OnDevice {
    @Test
    public void settingsShowVersionBuildAndServer() {
        startSignedIn();

        device.click("Settings");
        // The whole row is checked as one string, so both the order and the " | " separators of
        // the cells must match.
        assertTrue(device.screen(), device.screen().contains("About | Version 4.7.0-demo | Build 40700 | Server " + server.communityUrl()));
    }
}
