/*
 * Takes a new Farm check job to its view-data task by picking a farmer in the Central drill-down.
 * It then checks the details shown, the map intent, Change and Next.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDeviceWithJobs;
import org.junit.Test;

/** The view-data task shows the picked record; Change goes back to the drill-down, Next goes on. */
public class ViewDataTaskTest extends OnDeviceWithJobs {
    @Test
    public void thePickedFarmersDetailsAreShownThenChangedThenPassed() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        device.click("Start job");
        device.click("Central");
        device.click("Peter Kamau");
        assertTrue(device.top() instanceof ViewDataTaskActivity);
        assertTrue(device.screen(), device.screen().contains("+254700000002") && device.screen().contains("Othaya"));
        device.click("View on map");
        // The map intent gives the record's coordinates twice, the second time with the
        // URL-encoded record name as label. The last outgoing intent is the one read.
        assertEquals("geo:-0.4197,36.9476?q=-0.4197,36.9476(Peter%20Kamau)",
                device.externalIntents().get(device.externalIntents().size() - 1).getDataString());
        // Back returns from the map to the view-data screen, where Change reopens the drill-down.
        device.back();
        device.click("Change");
        assertTrue(device.screen(), device.screen().contains("Jane Wanjiru"));
        device.click("Jane Wanjiru");
        assertTrue(device.screen(), device.screen().contains("Githunguri"));
        // Next leaves the view-data task for the task after it, the planting guide.
        device.click("Next");
        assertTrue(device.screen(), device.screen().contains("Show the farmer the planting guide."));
    }
}
