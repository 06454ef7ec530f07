/*
 * Writes one backup dated eight days ago and one current backup. It then opens the Clear backups
 * dialog from Settings › Logs twice: once to read the size, once to confirm.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.aldevan.taro.OnDevice;
import org.junit.Test;

/** Clear backup shows the size, deletes the form-instance backups older than a week and shows what is left. */
public class ClearBackupTest extends OnDevice {
    @Test
    public void clearBackupKeepsOnlyTheLastWeeksBackups() throws Exception {
        startSignedIn();
        File backups = new File(device.app().getFilesDir(), "instances_backup");
        File old = new File(backups, "visit_1/visit_1.xml");
        File recent = new File(backups, "visit_2/visit_2.xml");
        old.getParentFile().mkdirs();
        recent.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[3072]);
        Files.write(recent.toPath(), new byte[2048]);
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
        device.click("Settings");
        device.click("Logs");
        device.click("Clear backups");
        // Sizes count 1024 bytes to the kB: 3072 + 2048 = 5120 bytes shows as 5 kB. After
        // clearing, only the 2048-byte recent backup, 2 kB, is left.
        assertTrue(device.screen(), device.screen().contains("Backup size:\n  5 kB"));

        device.click("Clear backups");
        assertTrue(device.screen(), device.screen().contains("Backups cleared. Remaining size: 2 kB"));
        assertFalse(old.getParentFile().exists());
        assertTrue(recent.exists());
    }
}
