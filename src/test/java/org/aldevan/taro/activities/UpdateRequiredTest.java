/*
 * Starts the server advertising version name 4.8.0 with code 40800, signs in, and follows the
 * update dialog through to the installer intent. The first sync after sign-in meets the version
 * check. Finding no stored job template confirms that the sync stopped before any data came down.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.aldevan.taro.dao.JobsDao;
import org.junit.Test;

import stubs.host.Device;

/** With a newer version on the server the sync stops; OK downloads that version and offers the installer. */
public class UpdateRequiredTest extends OnDevice {
    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstalling() throws Exception {
        Path data = OwnServer.start("app.versionCode=40800", "app.versionName=4.8.0");
        device = Device.start();
        device.click("Continue");
        device.submit();
        // Waits up to 60 seconds for the dialog's OK button.
        device.waitFor("the update dialog", 60_000, () -> device.screen().contains("[button] OK"));

        assertTrue(device.screen(), device.screen().contains("App update required"));
        assertTrue("the sync stopped before the download", new JobsDao().getAllJobTemplatesList().isEmpty());
        device.click("OK");
        // The installer request is an outgoing intent, read from the device's list of external
        // intents.
        device.waitFor("the installer", 60_000, () -> !device.externalIntents().isEmpty());

        Intent installer = device.externalIntents().get(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The downloaded file must match, byte for byte, the package the server serves from its
        // apk folder.
        assertArrayEquals(Files.readAllBytes(data.resolve("apk/TaroWorks4.8.0.apk")),
                Files.readAllBytes(Paths.get(installer.getData().getPath())));
    }
}
