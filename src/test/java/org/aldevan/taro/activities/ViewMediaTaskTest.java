/*
 * Takes a Farm check job past its view-data task and through four media tasks in turn. These are
 * an image, a video, a file no installed app can open, and a task whose file is missing, ending on
 * Job completed. Each task is left with Next task, so the clicks follow the job's task order.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertTrue;

import org.aldevan.taro.OnDeviceWithJobs;
import org.junit.Test;

/** Image viewer, video player, a file no app opens, and a task whose file is missing. */
public class ViewMediaTaskTest extends OnDeviceWithJobs {
    @Test
    public void eachResourceOpensInItsViewerAndTheJobGoesOn() {
        device.click("Jobs");
        device.click("Farm check");
        device.click("New job");
        device.click("Start job");
        device.click("Central");
        device.click("Peter Kamau");
        device.click("Next");
        device.click("Open image");
        assertTrue(device.top() instanceof ViewImageActivity);
        // Next closes the image viewer and returns to the task, which now reports the media as
        // viewed.
        device.click("Next");
        assertTrue(device.screen(), device.screen().contains("Media viewed"));
        device.click("Next task");
        device.click("Play");
        // the player ends with the video and hands back
        assertTrue(device.screen(), device.screen().contains("Play again"));
        device.click("Next task");
        device.click("Open file");
        // With no app to take the file a dialog appears instead, and it must be dismissed with OK
        // before moving on.
        assertTrue(device.screen(), device.screen().contains("No app on this device can open this file."));
        device.click("OK");
        device.click("Next task");
        assertTrue(device.screen(), device.screen().contains("The media file is missing."));
        device.click("Next task");
        assertTrue(device.screen(), device.screen().contains("Job completed"));
    }
}
