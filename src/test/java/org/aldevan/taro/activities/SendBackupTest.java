/*
 * Signs in and presses Send backups from Settings › Logs. It takes the share intent out of the
 * chooser intent, opens the archive named by its stream Uri, and checks for the key and for
 * database and preference files in it.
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

/** Send backups zips databases, preferences and logs with the encrypted key and opens the share chooser. */
public class SendBackupTest extends OnDevice {
    @Test
    public void sendBackupsOpensTheShareChooserWithTheArchive() throws Exception {
        startSignedIn();
        device.click("Settings");
        device.click("Logs");
        device.click("Send backups");

        // The chooser is expected to be the most recent external intent.
        Intent chooser = device.externalIntents().get(device.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The archive is read straight from the path of the stream Uri, as a local file.
        File archive = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // This archive name has underscores where the name checked in SendLogsTest has spaces.
        assertTrue(archive.getName(), archive.getName().startsWith("TaroWorksBackups_Demo_Farmers_Cooperative_Mwangi_"));
        try (ZipFile zip = new ZipFile(archive)) {
            // key.txt is expected as a root entry. The other two files are matched by name ending,
            // so their directories do not matter.
            assertNotNull(zip.getEntry("key.txt"));
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("job_templates.db")));
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().endsWith("taro.xml")));
        }
    }
}
