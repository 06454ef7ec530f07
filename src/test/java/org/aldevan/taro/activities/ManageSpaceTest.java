/*
 * Signs in, creates a log file, then runs the system Manage space action and presses Continue. It
 * expects the job templates database, the log, the session token and the community URL to be gone.
 * After back, the URL setting screen should be on top.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.junit.Test;

/** Manage space › Continue wipes every database, file and preference; the app starts again at the URL setting. */
public class ManageSpaceTest extends OnDevice {
    @Test
    public void continueWipesEverythingAndTheAppStartsAgain() throws Exception {
        startSignedIn();
        File jobTemplates = device.app().getDatabasePath("job_templates.db");
        File log = new File(Directory.getInstance().getLogsPath(), "old.log");
        // mkdirs is called because the logs directory may not exist yet.
        log.getParentFile().mkdirs();
        // createNewFile returns false if the file is already there, so this line also proves a
        // fresh file was made.
        assertTrue(jobTemplates.exists() && log.createNewFile());

        device.back();
        device.manageSpace();
        assertTrue(device.top() instanceof TaroManageSpaceActivity);
        device.click("Continue");

        assertFalse(jobTemplates.exists());
        // After the wipe the stored values read as empty strings, not null.
        assertEquals("", Taro.getInstance().getSessionToken());
        assertEquals("", Taro.getInstance().getCommunityURL());
        assertFalse(log.exists());
        device.back();
        assertTrue(device.screen(), device.top() instanceof OAuthUrlSettingActivity);
    }
}
