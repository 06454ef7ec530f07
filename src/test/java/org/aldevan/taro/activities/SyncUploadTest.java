/*
 * Drives a simulated device through sign-in, two filled-in jobs and a single Sync, then checks
 * both the folder the server wrote into and the app's Synced tab. startWithFormJob starts the
 * server and cuts its job template down to the form task. It then signs in, and sign-in runs the
 * first sync, so the template edit has to come before the device starts. completeJob is called
 * once per job and must start from a screen that shows Jobs. The static data field keeps the
 * server folder that startWithFormJob set.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.OwnServer;
import org.junit.Test;

import stubs.host.Device;

/** Two jobs completed with answers and a photo go up on Sync and move to the Synced tab. */
public class SyncUploadTest extends OnDevice {
    /** The server's data folder. */
    static Path data;

    /** Makes a job for the farmer from the start of the job list, the form filled with a photo, and saves it. */
    static void completeJob(Device device, String farmer, String household) {
        // Each label is clicked in turn: open the job list, pick the job, start a new one, then
        // choose the farmer in the Central drill-down.
        for (String label : new String[] {"Jobs", "Farm visit", "New job", "Start job", "Central", farmer, "Next"}) {
            device.click(label);
        }
        // Pages through the form until Save shows, answering the household question and attaching
        // the photo along the way. Next is clicked on every page, including pages the loop does
        // not recognise.
        while (!device.screen().contains("[button] Save")) {
            if (device.screen().contains("People in the household")) {
                device.type("answer", household);
            } else if (device.screen().contains("Choose image")) {
                device.click("Choose image");
                // The chooser may or may not appear first, so File manager is clicked only when it
                // is on screen.
                if (device.screen().contains("File manager")) {
                    device.click("File manager");
                }
                device.click("DCIM");
                device.click("Camera");
                device.click("farm.png");
            }
            device.click("Next");
        }
        device.click("Save");
        // Sync later keeps the job on the device, so both jobs go up together in the test's one
        // Sync.
        device.click("Sync later");
    }

    /** Signs in from the start against a server whose job "Farm visit" is its form task alone; the device has a photo. */
    static Device startWithFormJob(Path received) throws Exception {
        data = OwnServer.start("received.dir=" + received);
        // the job is the form task alone
        Path template = data.resolve("jobTemplates/JT-001.json");
        String json = new String(Files.readAllBytes(template), "UTF-8");
        // The pattern matches from the brace that closes the task before TT-002 to the end of the
        // file, and puts a closing of the array and object in its place. The job keeps only the
        // tasks listed before TT-002.
        Files.write(template, json.replaceFirst("\\},\\s*\\{\"taskTemplateId\": \"TT-002\"(?s).*\\]\\s*\\}\\s*$", "}]}").getBytes("UTF-8"));
        Device device = Device.start();
        // The test later expects startGeolocation to begin with 36.95 -0.42, the reverse of the
        // order given here.
        device.location(-0.42, 36.95);
        device.click("Continue");
        device.submit();
        device.click("OK");
        return device;
    }

    @Test
    public void completedJobsAreUploadedWithTheirPhotosAndMoveToSynced() throws Exception {
        // The server writes what it receives into this new temporary folder, so the checks see
        // only this run's uploads.
        Path received = Files.createTempDirectory("received");
        device = startWithFormJob(received);
        completeJob(device, "Jane Wanjiru", "4");
        completeJob(device, "Peter Kamau", "7");
        device.click("Sync");
        // Waits up to 90 seconds for the upload to finish.
        device.waitFor("the sync", 90_000, () -> device.screen().contains("Sync complete"));

        String submissions = "";
        // The two jobs are expected as SUB-000001 and SUB-000002. Each folder must hold exactly
        // one image, the photo chosen in completeJob.
        for (String sub : new String[] {"SUB-000001", "SUB-000002"}) {
            Path dir = received.resolve("submissions/" + sub);
            submissions += new String(Files.readAllBytes(dir.resolve("submission.xml")), "UTF-8");
            assertEquals(1, dir.toFile().list((d, name) -> name.endsWith(".png") || name.endsWith(".jpg")).length);
        }
        // Both answers are searched in the joined XML, so it does not matter which job got which
        // submission ID.
        assertTrue(submissions, submissions.contains("<household_size>4</") && submissions.contains("<household_size>7</"));
        String jobs = new String(Files.readAllBytes(received.resolve("jobs/jobs-000001.json")), "UTF-8");
        // The job log must name the template, point to the second submission, carry the start
        // location and hold no failed entry.
        assertTrue(jobs, jobs.contains("\"jobTemplate\": \"JT-001\"") && jobs.contains("\"submissionID\": \"SUB-000002\"")
                && jobs.contains("\"startGeolocation\": \"36.95 -0.42") && !jobs.contains("\"success\": false"));
        // After the sync dialog is closed, the job's saved list is opened on its Synced tab, where
        // both jobs must be listed.
        device.click("OK");
        device.click("Jobs");
        device.click("Farm visit");
        device.click("Saved jobs");
        device.click("Synced");
        assertTrue(device.screen(), device.screen().contains("Jane Wanjiru") && device.screen().contains("Peter Kamau"));
    }
}
