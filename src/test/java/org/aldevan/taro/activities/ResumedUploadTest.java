package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.aldevan.taro.OnDevice;
import org.junit.Test;

import stubs.server.StandInServer;

/** An upload cut off after the form part goes on from the stored submission id at the next sync. */
public class ResumedUploadTest extends OnDevice {
    private static int photos(Path received) {
        // photos matches file names ending in .png or .jpg inside the SUB-000001 directory of the
        // received data.
        return received.resolve("submissions/SUB-000001").toFile().list((d, name) -> name.matches(".*\\.(png|jpg)")).length;
    }

    @Test
    public void theNextSyncSendsOnlyThePhotoUnderTheStoredId() throws Exception {
        Path received = Files.createTempDirectory("received");
        device = SyncUploadTest.startWithFormJob(received);
        SyncUploadTest.completeJob(device, "Jane Wanjiru", "4");
        // the session ends on the server as soon as the form part has arrived
        StandInServer.afterStoring((server, part) -> server.endSessions());
        device.click("Sync");
        device.waitFor("the sync", 90_000, () -> !device.screen().contains("Sync in progress"));
        assertTrue(device.screen(), device.screen().contains("session has expired"));
        // No photo arrived, so the upload stopped after the form part.
        assertEquals(0, photos(received));
        // The hook is cleared so that the second sync can store its parts normally.
        StandInServer.afterStoring(null);
        device.click("OK");
        device.submit();
        device.waitFor("the sync", 90_000, () -> device.screen().contains("Sync complete"));

        // There is still only one submission directory, so the resumed upload reused the stored id
        // instead of creating another.
        assertEquals(1, received.resolve("submissions").toFile().list().length);
        assertEquals(1, photos(received));
        // The job results file is expected to report success once the upload has finished.
        assertTrue(new String(Files.readAllBytes(received.resolve("jobs/jobs-000001.json")), "UTF-8").contains("\"success\": true"));
    }
}
