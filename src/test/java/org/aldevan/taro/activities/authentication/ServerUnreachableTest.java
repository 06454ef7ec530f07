/*
 * Points the demo URL at a local port where nothing listens. It then checks that Try again leaves
 * the user on the URL-setting screen with the failure still offered. Unlike the other sign-in
 * tests, it declares the Robolectric runner and lazy application itself.
 */
package org.aldevan.taro.activities.authentication;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.aldevan.taro.OwnServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.host.Device;
import stubs.server.StandInServer;

/** A server that does not answer gets the connection-failed dialog, whose Try again checks again. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerUnreachableTest {
    @Test
    public void anUnansweredCheckOffersTryAgain() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the system, and closing the socket straight away
        // leaves a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StandInServer.trustInThisJvm();
        OwnServer.start("demo.url=https://127.0.0.1:" + closedPort);
        Device device = Device.start();
        device.click("Continue");
        System.out.println(device.screen());
        device.click("Try again");

        assertTrue(device.top() instanceof OAuthUrlSettingActivity);
        assertTrue(device.screen(), device.screen().contains("Try again"));
    }
}
