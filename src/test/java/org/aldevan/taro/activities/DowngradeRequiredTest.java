/*
 * Starts its own server with app version settings before the app starts and signs in. It checks
 * that the first sync ends at the update notice without downloading any job templates.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.aldevan.taro.dao.JobsDao;
import org.junit.Test;

import stubs.host.Device;

/** With an older version on the server the first sync stops with the downgrade notice. */
public class DowngradeRequiredTest extends OnDevice {
    @Test
    public void anOlderVersionStopsTheSyncWithTheNotice() throws Exception {
        OwnServer.start("app.versionCode=40600", "app.versionName=4.6.0");
        device = Device.start();
        device.click("Continue");
        device.submit();
        // The wait ends when any OK button shows; the next assert confirms it belongs to the
        // notice.
        device.waitFor("the downgrade notice", 60_000, () -> device.screen().contains("[button] OK"));

        assertTrue(device.screen(), device.screen().contains("App update required"));
        assertTrue("the sync stopped before the download", new JobsDao().getAllJobTemplatesList().isEmpty());
        device.click("OK");
        assertTrue("OK only closes the notice", device.externalIntents().isEmpty());
    }
}
