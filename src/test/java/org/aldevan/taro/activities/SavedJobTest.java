/*
 * Leaves a job midway, saves it under a name, and finds it in Saved jobs under today's date
 * header. It resumes the job, runs the remaining tasks to completion, and then reopens the job
 * from Completed. In that state there should be no buttons, and tapping a done task should open
 * its resource.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDeviceWithJobs;
import org.junit.Test;

/** A job left midway is saved, listed under its day and resumed; once completed it reopens in edit state. */
public class SavedJobTest extends OnDeviceWithJobs {
    @Test
    public void aSavedJobResumesWhereItStoppedAndACompletedOneOpensForEditing() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        device.click("Start job");
        device.click("Central");
        device.click("Peter Kamau");
        device.click("Next");
        // Going back midway brings up the save step, where the job name is typed.
        device.back();
        device.type("taroEditText", "Kamau later");
        device.click("Save");
        device.click("Farm check");
        device.click("Saved jobs");
        // The date uses the same MMMM dd, yyyy form in the default locale. dd pads the day, so the
        // 7th shows as 07.
        String day = new java.text.SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.getDefault()).format(new java.util.Date());
        // The "* " prefix and the trailing newline tie the date to a header line rather than to
        // any text that merely contains it.
        assertTrue(device.screen(), device.screen().contains("* " + day + "\n") && device.screen().contains("Kamau later"));
        device.click("Kamau later");
        device.click("Continue");
        // After Continue, the job resumes at the planting guide task, past the farmer already
        // picked.
        assertTrue(device.screen(), device.screen().contains("Show the farmer the planting guide."));
        device.click("Open image");
        device.click("Next");
        device.click("Next task");
        device.click("Play");
        device.click("Next task");
        device.click("Next task");
        device.click("Next task");
        device.click("Sync later");
        device.click("Jobs");
        device.click("Farm check");
        device.click("Saved jobs");
        device.click("Completed");
        device.click("Kamau later");
        // edit state: no start button, a done task reopens at a tap
        assertFalse(device.screen(), device.screen().contains("[button]"));
        // Tapping a done task reopens it in the resource viewer.
        device.click("Planting guide");
        assertTrue(device.top() instanceof ViewResourceActivity);
    }
}
