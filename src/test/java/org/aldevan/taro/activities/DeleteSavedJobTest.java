/*
 * Saves a "Farm check" job, which has no form task, under a name and deletes it from its Saved
 * jobs menu. It then checks that no unsynced job activity remains and that the list no longer
 * shows the name.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.aldevan.taro.OnDeviceWithJobs;
import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.junit.Test;

/** A saved job is deleted from its menu, with its records. */
public class DeleteSavedJobTest extends OnDeviceWithJobs {
    @Test
    public void theConfirmedDeleteRemovesTheSavedJob() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        device.click("Start job");
        device.click("Central");
        device.click("Peter Kamau");
        device.click("Next");
        // A single back after Next returns to the job screen, where the name is typed before
        // saving.
        device.back();
        device.type("taroEditText", "To delete");
        device.click("Save");
        device.click("Farm check");
        device.click("Saved jobs");
        device.click("To delete");
        device.menu("Delete job");
        device.click("Delete");
        assertEquals(0, new JobAndTaskActivitiesDao().getNotSyncedJobActivityItems().size());
        device.click("Farm check");
        device.click("Saved jobs");
        assertFalse(device.screen().contains("To delete"));
    }
}
