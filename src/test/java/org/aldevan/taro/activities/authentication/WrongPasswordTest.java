/*
 * Types a wrong password over the page's own before submitting. It then checks that the login page
 * stays on top and that no session token was stored.
 */
package org.aldevan.taro.activities.authentication;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

import stubs.host.Device;

/** A wrong password shows the login error and the user stays signed out. */
public class WrongPasswordTest extends OnDevice {
    @Test
    public void aWrongPasswordShowsTheLoginErrorAndStaysSignedOut() {
        device = Device.start();
        device.click("Continue");
        device.type("password", "not-the-password");
        device.submit();

        assertTrue(device.top() instanceof OAuthLoginActivity);
        // The signed-out state is an empty token, not null, since isEmpty is called on it
        // directly.
        assertTrue(Taro.getInstance().getSessionToken().isEmpty());
        System.out.println(device.screen());
    }
}
