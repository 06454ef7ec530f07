/*
 * Starts the app with a set location, signs in and walks one form from its first question to
 * saving. Along the way it checks each validation toast, the dependent district choice, camera and
 * file pictures, a signature, a recorded location, a calculated score, the form index, the
 * summary, printing and the saved files.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.provider.MediaStore;

import org.aldevan.taro.OnDevice;
import org.junit.Test;
import org.raltalor.collect.android.application.Collect;

import stubs.host.Device;

/** A new job's form task filled from the start, validated, scored and saved. */
public class FillFormJobTest extends OnDevice {

    /**
     * Passes when the screen shows any toast and contains the expected text anywhere, not
     * necessarily inside the toast.
     */
    private void toast(String expected) {
        assertTrue(device.screen(), device.screen().contains("[toast] ") && device.screen().contains(expected));
    }

    @Test
    public void fillingTheFormTaskSavesAnEncryptedScoredInstance() throws Exception {
        device = Device.start();
        // Set before start so that Record location later shows exactly -0.42 36.95.
        device.location(-0.42, 36.95);
        for (String label : new String[] {"Continue", null, "OK", "Jobs", "Farm visit", "New job", "Start job",
                "Central", "Jane Wanjiru", "Next"}) {
            // A null entry stands for the sign-in submit.
            if (label == null) {
                device.submit();
            } else {
                device.click(label);
            }
        }
        assertTrue(device.screen(), device.screen().contains("Jane Wanjiru (disabled)"));
        device.click("Next");
        device.type("answer", "12");
        device.click("Next");
        // "12" fails the phone number format, so the form stays on that question.
        toast("expected format");
        assertTrue(device.screen().contains("Phone number"));
        device.type("answer", "+254711222333");
        device.click("Next");
        // The first Next moves to the household question; the second, with that question empty, is
        // refused.
        device.click("Next");
        toast("needs an answer");
        assertTrue(device.screen().contains("People in the household"));
        device.type("answer", "0");
        device.click("Next");
        toast("at least one person");
        device.type("answer", "45");
        device.click("Next");
        // 45 brings a supervisor visit message, and the answer is changed to 6 before going on.
        toast("supervisor visit");
        device.type("answer", "6");
        device.click("Next");
        device.click("Enter a date");
        device.click("Next");
        device.click("Beans");
        device.click("Next");
        device.click("Tea");
        device.click("Next");
        device.click("Central");
        device.click("Next");
        // The district list depends on the earlier Central choice, so only matching districts
        // show.
        assertTrue(device.screen().contains("Nyeri") && !device.screen().contains("Nakuru"));
        device.click("Nyeri");
        device.click("Next");
        device.click("Take picture");
        // Take picture only sends an external image capture intent. back returns from it, and the
        // picture then comes from the file manager instead.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                device.externalIntents().get(device.externalIntents().size() - 1).getAction());
        device.back();
        device.click("Choose image");
        device.click("File manager");
        device.click("DCIM");
        device.click("Camera");
        device.click("farm.png");
        device.click("Next");
        device.click("Sign");
        device.click("Save");
        device.click("Next");
        device.click("Record location");
        assertTrue(device.screen().contains("-0.42 36.95"));
        device.click("Next");
        assertTrue(device.screen(), device.screen().contains("Plot size (acres)"));
        device.type("answer", "Maize");
        // The plot group has two answer fields; the second is named answer#2.
        device.type("answer#2", "2.5");
        device.click("Next");
        assertTrue(device.screen(), device.screen().contains("Crop value score\n  3"));
        device.menu("Form index");
        assertTrue(device.screen(), device.screen().contains("District | nyeri") && device.screen().contains("Photo of the farm | "));
        device.click("Phone number");
        assertTrue(device.screen(), device.screen().contains("+254711222333"));
        device.menu("Go to end");
        device.click("Previous");
        assertTrue(device.screen(), device.screen().contains("Jane Wanjiru\n6\nBeans\n\nCrop value score 3"));
        device.click("Print");
        Intent print = device.externalIntents().get(device.externalIntents().size() - 1);
        assertEquals("com.dynamixsoftware.printhand", print.getPackage());
        device.back();
        device.click("Next");
        device.click("Save");
        File[] saved = new File(Collect.INSTANCES_PATH).listFiles()[0].listFiles((dir, name) -> name.endsWith(".xml"));
        assertEquals(1, saved.length);
        // ISO-8859-1 maps every byte to a character, so reading cannot fail on arbitrary bytes.
        // The field name being absent from the bytes shows the saved instance is not plain text.
        assertFalse(new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").contains("household_size"));
        // A copy of the instance also goes to instances_backup under the same folder and file
        // names.
        assertTrue(new File(device.app().getFilesDir(), "instances_backup/" + saved[0].getParentFile().getName()
                + "/" + saved[0].getName()).isFile());
        device.click("Next task");
        assertTrue(device.screen(), device.top() instanceof ViewResourceActivity);
    }
}
