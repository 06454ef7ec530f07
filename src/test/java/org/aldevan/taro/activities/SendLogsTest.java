/*
 * Presses Send logs twice from Settings › Logs: first with recording off, when nothing is sent,
 * then after turning recording on. The second time it reads the e-mail intent inside the chooser,
 * checks the subject, and opens the archive for the key and the logs.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.zip.ZipFile;

import org.aldevan.taro.OnDevice;
import org.junit.Test;

/** With recording on, Send logs zips the logs with the encrypted key and opens the e-mail chooser; off, it does nothing. */
public class SendLogsTest extends OnDevice {
    @Test
    public void sendLogsOpensTheEmailChooserWithTheArchiveOnlyWhileRecording() throws Exception {
        startSignedIn();
        device.click("Settings");
        device.click("Logs");
        // This is the baseline for the checks below.
        int sent = device.externalIntents().size();

        device.click("Send logs");
        // With recording off, no intent is sent and the Logs screen stays on top.
        assertEquals(sent, device.externalIntents().size());
        assertTrue(device.top() instanceof LogsActivity);

        device.click("Record logs on device");
        device.click("Send logs");
        // Index sent is the first intent after the baseline, which is the one from the second
        // press.
        Intent chooser = device.externalIntents().get(sent);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TaroWorks Problem Mwangi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        File archive = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Here the prefix keeps spaces in the name.
        assertTrue(archive.getName(), archive.getName().startsWith("TaroWorksFiles_Demo Farmers Cooperative_Mwangi_"));
        try (ZipFile zip = new ZipFile(archive)) {
            assertNotNull(zip.getEntry("key.txt"));
            // contains("logs/") matches entries in a logs directory at any depth.
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().contains("logs/")));
        }
    }
}
