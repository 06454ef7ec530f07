/*
 * Starts with a form job from SyncUploadTest's helpers, completes it, and deletes the form from
 * the server data so that the upload is refused. It expects the refusal message after Sync and one
 * job still not uploaded. On logout it expects the flow to stop at Try again, still signed in.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.junit.Test;

/** A form the server refuses keeps its job in Completed, shows the error, and keeps the user signed in at logout. */
public class RefusedUploadTest extends OnDevice {
    @Test
    public void aRefusedJobStaysCompletedAndLogoutOffersTryAgain() throws Exception {
        // The temporary directory is handed to startWithFormJob.
        device = SyncUploadTest.startWithFormJob(Files.createTempDirectory("received"));
        SyncUploadTest.completeJob(device, "Jane Wanjiru", "4");
        // Without this file on the server, the submission is expected to be refused with the
        // not-active message.
        Files.delete(SyncUploadTest.data.resolve("forms/FV-001.xml"));

        device.click("Sync");
        // This waits up to 90 000 ms until the progress text is gone, and only then reads the
        // result.
        device.waitFor("the sync", 90_000, () -> !device.screen().contains("Sync in progress"));
        assertTrue(device.screen(), device.screen().contains("Survey version FV-001 is not active"));
        device.click("OK");
        // The refused job must remain among the jobs not yet uploaded.
        assertEquals(1, new JobAndTaskActivitiesDao().getAllNotUploadedJobs().size());
        device.click("Settings");
        device.click("Log out");
        device.click("Log out");
        device.waitFor("the logout", 90_000, () -> device.screen().contains("Try again"));
        assertTrue(device.screen(), device.screen().contains("Survey version FV-001 is not active"));
        // The session token is still set, so the logout did not complete.
        assertFalse(Taro.getInstance().getSessionToken().isEmpty());
    }
}
