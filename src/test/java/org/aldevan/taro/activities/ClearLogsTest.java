/*
 * Puts an eight-day-old file in the logs folder of a signed-in app, clears logs through the
 * Settings › Logs dialog, and checks that the file is gone.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Directory;
import org.junit.Test;

/** Clear logs shows the last clear date and size, and deletes the log files older than a week. */
public class ClearLogsTest extends OnDevice {
    @Test
    public void clearLogsDeletesTheWeekOldLogFiles() throws Exception {
        startSignedIn();
        File old = new File(Directory.getInstance().getLogsPath(), "old.log");
        old.getParentFile().mkdirs();
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        device.click("Settings");
        device.click("Logs");
        device.click("Clear logs");
        // (?s) lets .* cross line breaks. The pattern needs "Log size:" straight after "Last
        // cleared:", meaning no clear date shows yet.
        assertTrue(device.screen(), device.screen().matches("(?s).*Last cleared:\n  Log size:\n  \\d+ kB.*"));

        device.click("Clear logs");
        assertTrue(device.screen(), device.screen().contains("Logs cleared. Remaining size: "));
        assertFalse(old.exists());
        device.click("OK");
        device.click("Clear logs");
        // After a clear, that text no longer appears, so a date now sits after "Last cleared:".
        assertFalse(device.screen(), device.screen().contains("Last cleared:\n  Log size:"));
    }
}
