/*
 * Completes and syncs a form job through SyncUploadTest's helpers, opens the Synced tab under
 * Saved jobs and confirms Delete synced jobs. It then checks that the job is gone from the tab and
 * the instances folder is empty.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.aldevan.taro.OnDevice;
import org.junit.Test;
import org.raltalor.collect.android.application.Collect;

/** Saved jobs › Synced › Delete synced jobs, confirmed, removes the synced jobs and their forms from the device. */
public class DeleteSyncedJobsTest extends OnDevice {
    @Test
    public void confirmedDeleteEmptiesTheSyncedTab() throws Exception {
        device = SyncUploadTest.startWithFormJob(Files.createTempDirectory("received"));
        SyncUploadTest.completeJob(device, "Jane Wanjiru", "4");
        device.click("Sync");
        // Waits up to 90 seconds for the upload sync.
        device.waitFor("the sync", 90_000, () -> device.screen().contains("Sync complete"));
        device.click("OK");
        for (String label : new String[] {"Jobs", "Farm visit", "Saved jobs", "Synced"}) {
            device.click(label);
        }
        // Checked first so that the later absence comes from the delete, not from an empty tab.
        assertTrue(device.screen(), device.screen().contains("Jane Wanjiru"));

        device.click("Delete synced jobs");
        device.click("Delete");

        assertFalse(device.screen(), device.screen().contains("Jane Wanjiru"));
        assertEquals(0, new File(Collect.INSTANCES_PATH).list().length);
    }
}
