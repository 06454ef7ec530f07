/*
 * Starts a form job, attaches a photo, backs out until the Discard choice appears and takes it. It
 * then checks that no instance folder or row remains and that the job list is on top.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.aldevan.taro.OnDevice;
import org.junit.Test;
import org.raltalor.collect.android.application.Collect;

import stubs.host.Device;

/** Leaving a new job's form without saving discards the instance and its new photo and goes back to the job list. */
public class DiscardFormTest extends OnDevice {
    @Test
    public void discardingTheFormRemovesTheInstanceAndItsPhoto() throws Exception {
        device = Device.start();
        for (String label : new String[] {"Continue", null, "OK", "Jobs", "Farm visit", "New job", "Start job",
                "Central", "Jane Wanjiru", "Next"}) {
            // A null entry stands for the sign-in form's submit between Continue and OK.
            if (label == null) {
                device.submit();
            } else {
                device.click(label);
            }
        }
        while (!device.screen().contains("Choose image")) {
            if (device.screen().contains("People in the household")) {
                // The household question needs an answer before Next moves on; the loop stops at
                // the image question.
                device.type("answer", "4");
            }
            device.click("Next");
        }
        device.click("Choose image");
        device.click("File manager");
        device.click("DCIM");
        device.click("Camera");
        device.click("farm.png");
        // listFiles()[0] takes the single instance folder of this job; the chosen farm.png is
        // expected there as one .jpg file.
        File[] media = new File(Collect.INSTANCES_PATH).listFiles()[0].listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, media.length);
        while (!device.screen().contains("Discard")) {
            device.back();
        }
        device.click("Discard");
        assertEquals(0, new File(Collect.INSTANCES_PATH).list().length);
        assertEquals(0, DeleteSavedFormJobTest.instanceRows());
        assertTrue(device.screen(), device.top() instanceof JobListActivity);
    }
}
