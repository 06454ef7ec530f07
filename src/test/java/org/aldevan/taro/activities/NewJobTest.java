package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.aldevan.taro.OnDeviceWithJobs;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.junit.Test;

/** A new job from the job list through the drill-down and its tasks to the completed screen. */
public class NewJobTest extends OnDeviceWithJobs {
    /**
     * Makes the HL-FARMER2 level allow several records, so that Select all can pick more than one
     * farmer.
     */
    @Override
    protected String editTemplate(String template) {
        // The match takes the id and the false value together, so only that one level changes. If
        // the template text differs, replace returns it unchanged and the test no longer covers
        // several records.
        return template.replace("\"HL-FARMER2\", \"allowMultipleRecords\": false",
                "\"HL-FARMER2\", \"allowMultipleRecords\": true");
    }

    @Test
    public void severalFarmersArePickedAndTheTasksRunToTheCompletedScreen() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        device.click("Instructions");
        assertTrue(device.screen().contains("Pick the farmers, then show them the guides."));
        device.click("OK");
        device.click("Start job");
        // The message explains why Rift Valley must not be listed.
        assertFalse("the record filter leaves Central only", device.screen().contains("Rift Valley"));
        device.click("Central");
        // A partial name filters the list. It is then cleared with "" so the map view gets every
        // listed record.
        device.type("inputSearch", "pet");
        assertFalse(device.screen().contains("Jane Wanjiru"));
        device.type("inputSearch", "");
        device.click("View records on map");
        // The map opens as the most recent external intent. Its latitudes extra holds one value
        // per listed record, so two values mean two farmers are shown.
        double[] latitudes = device.externalIntents().get(device.externalIntents().size() - 1)
                .getDoubleArrayExtra("latitudes");
        assertEquals("[-0.9912, -0.4197]", java.util.Arrays.toString(latitudes));
        device.back();
        device.click("Select all");
        device.click("Next");
        // two farmers picked: the view-data task has no single record and is skipped
        assertTrue(device.screen(), device.screen().contains("Show the farmer the planting guide."));
        device.click("Open image");
        device.click("Next");
        device.click("Next task");
        device.click("Play");
        device.click("Next task");
        device.click("Next task");
        device.click("Next task");
        // The completed screen is recognised by its Repeat job and Sync now options.
        assertTrue(device.screen(), device.screen().contains("Repeat job") && device.screen().contains("Sync now"));
        // The name typed here is the visible_name that the database query looks up below.
        device.type("jobCompletedFormEditText", "Kamau farms");
        device.click("Sync later");
        assertTrue(device.top() instanceof DashboardActivity);

        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor job = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper().query(
                JobActivityContract.ContentMetaData.CONTENT_URI, null, "visible_name = ?", new String[]{"Kamau farms"}, null)) {
            assertTrue(job.moveToFirst());
            assertEquals("Closed", job.getString(job.getColumnIndex("status")));
            long start = job.getLong(job.getColumnIndex("start_date"));
            // end_date may equal start_date, which covers a job stamped within the same
            // millisecond.
            assertTrue(start > 0 && job.getLong(job.getColumnIndex("end_date")) >= start);
            // startsWith checks only the first two values of the stored location and allows
            // further digits or fields after them.
            assertTrue(job.getString(job.getColumnIndex("start_geolocation")).startsWith("36.95 -0.42"));
            assertTrue(job.getString(job.getColumnIndex("stop_geolocation")).startsWith("36.95 -0.42"));
        }
    }
}
