/*
 * Checks that a job cannot go past its farmer step when the chosen region has no farmers, and that
 * the user must quit it. editData adds a third region to the regions fixture. The test then walks
 * the job screens into that region and expects to end up back on the job list.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.aldevan.taro.OnDeviceWithJobs;
import org.junit.Test;

/** A region without farmers leaves the form's mapped farmer unpicked: the job can't be completed. */
public class JobCannotBeCompletedTest extends OnDeviceWithJobs {
    @Override
    protected void editData() throws IOException {
        Path regions = data.resolve("objects/Region__c.json");
        String json = new String(Files.readAllBytes(regions), StandardCharsets.UTF_8);
        // The new region is spliced in after the Central entry, so the match must be the exact
        // text "Name": "Central"} from the fixture. If the spacing differs, replace changes
        // nothing, no Coast region appears, and the later click on "Coast" fails.
        Files.write(regions, json.replace("\"Name\": \"Central\"}", "\"Name\": \"Central\"},\n"
                + "    {\"Id\": \"REG-003\", \"lastModified\": \"2024-05-01T08:00:00Z\", \"Name\": \"Coast\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aJobWithoutItsRequiredRecordIsQuit() {
        device.click("Jobs");
        device.click("Farm visit");
        device.click("New job");
        device.click("Start job");
        device.click("Coast");
        device.click("Next task");
        // The screen text is passed as the message so that a failure prints the whole screen.
        assertTrue(device.screen(), device.screen().contains("Quit job"));
        device.click("Quit job");
        assertTrue(device.top() instanceof JobListActivity);
    }
}
