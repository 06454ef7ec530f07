/*
 * Base class for app tests. A @Before method starts one StandInServer and points the demo
 * credentials property at it, and startSignedIn launches the app and takes it through sign-in and
 * the first sync.
 */
package org.aldevan.taro;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.host.Device;
import stubs.server.StandInServer;

/** Base of the tests that run the app from its start, on the device stand-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class OnDevice {
    protected static StandInServer server;
    protected Device device;

    @Before
    public void startServer() throws Exception {
        // The server is static and started only while the field is null, so later tests reuse it.
        if (server == null) {
            StandInServer.trustInThisJvm();
            server = StandInServer.start(Paths.get("stubs/server/server.properties"));
            System.setProperty("taro.demo.credentials.url", server.communityUrl() + "/demo/creds.txt");
        }
    }

    /** Starts the app, signs in as the demo user and waits for the first sync, as a person does on a new device. */
    protected void startSignedIn() {
        device = Device.start();
        device.click("Continue");
        device.submit();
        // Waits up to 60 seconds for the sync message before dismissing it.
        device.waitFor("the first sync", 60_000, () -> device.screen().contains("Sync complete"));
        device.click("OK");
    }
}
