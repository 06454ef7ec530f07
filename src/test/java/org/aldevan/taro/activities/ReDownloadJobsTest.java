/*
 * Syncs once, then changes the server's fixtures: it withdraws JT-001, publishes a copy as JT-002
 * and renames a scoring group. It then runs Download jobs again and checks that local templates,
 * scoring and form metadata match what the server has now. The private synced helper waits for the
 * result dialog after each sync.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.aldevan.taro.dao.JobsDao;
import org.aldevan.taro.forms.dao.FormsMetadataDAO;
import org.aldevan.taro.scoring.dao.ScoringDAO;
import org.junit.Test;

import stubs.host.Device;

/** Re-downloading wipes the local templates, forms data and metadata and fetches what the server has now. */
public class ReDownloadJobsTest extends OnDevice {
    @Test
    public void reDownloadReplacesTheLocalJobsWithTheServers() throws Exception {
        Path data = OwnServer.start();
        device = Device.start();
        device.click("Continue");
        device.submit();
        synced();
        device.click("OK");
        // the server withdraws JT-001 (a normal sync keeps it), publishes JT-002 and renames a scoring group
        // (a normal sync does not ask again for a form's scoring)
        String template = new String(Files.readAllBytes(data.resolve("jobTemplates/JT-001.json")), StandardCharsets.UTF_8);
        Files.delete(data.resolve("jobTemplates/JT-001.json"));
        // replace rewrites every JT-001 in the text, including the id inside the JSON.
        Files.write(data.resolve("jobTemplates/JT-002.json"), template.replace("JT-001", "JT-002").getBytes(StandardCharsets.UTF_8));
        Path scoring = data.resolve("forms/FV-001.scoring.json");
        Files.write(scoring, new String(Files.readAllBytes(scoring), StandardCharsets.UTF_8)
                .replace("Crop value score", "Crop score").getBytes(StandardCharsets.UTF_8));

        device.click("Settings");
        device.click("Download jobs again");
        device.click("Continue");
        synced();

        assertTrue(device.screen(), device.screen().contains("All jobs were downloaded again."));
        // The list must be exactly JT-002. If JT-001 were still there, the local templates would
        // have been merged rather than replaced.
        assertEquals(Arrays.asList("JT-002"), new JobsDao().getAllJobTemplatesList().stream().map(j -> j.getId()).toList());
        // This takes the first scoring group of FV-001 and expects its caption to carry the new
        // name.
        assertEquals("Crop score", new ScoringDAO().getScoringGroupForForm("FV-001").get(0).getCaption());
        // The cascading select link is expected to be rebuilt by the re-download.
        assertTrue(new FormsMetadataDAO().getFormIdsForCascadingSelectId("CS-001").contains("FV-001"));
    }

    private void synced() {
        // This waits up to 60 000 ms for an OK button, which marks the end of a sync.
        device.waitFor("the result dialog", 60_000, () -> device.screen().contains("[button] OK"));
    }
}
