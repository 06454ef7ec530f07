/*
 * Opens a new Farm check job and checks that only its first task opens. Tapping the second task
 * leaves the screen as it was, while tapping the first leads to the drill-down that shows Central.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.aldevan.taro.OnDeviceWithJobs;
import org.aldevan.taro.R;
import org.junit.Test;

/** Tasks run in order: a task whose previous one is not done does not open; the first one starts the job. */
public class TaskOrderTest extends OnDeviceWithJobs {
    @Test
    public void onlyTheNextTaskOpens() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        // the row around the job's buttons is no task: a tap beside them selects nothing
        assertFalse(((ListView) device.top().findViewById(R.id.listView)).getAdapter().isEnabled(0));
        device.click("Planting guide");
        // Central appears only on the first task's drill-down, so its absence shows the planting
        // guide did not open.
        assertFalse(device.screen(), device.screen().contains("Central"));
        device.click("Farmer details");
        assertTrue(device.screen(), device.screen().contains("Central"));
    }
}
