/*
 * Creates log and stack-trace files with backdated times in the folders Directory reports, runs
 * one clear, and checks which files remain. It also checks that the last-clear text is no longer
 * empty. The file helper creates missing parent folders, so the folders need not exist beforehand.
 */
package org.aldevan.taro.application.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.aldevan.taro.application.Directory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** Clearing logs deletes the log and stack-trace files older than seven days, keeps the newer ones and records the date. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TaroLogsManagerTest {
    private static File file(String dir, String name, int daysOld) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Age comes from moving the modification time back whole days from now. For example, 8
        // gives about 192 hours, past the seven-day limit, while 6 gives 144 hours and stays
        // inside it.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
        return file;
    }

    @Test
    public void onlyFilesOlderThanSevenDaysAreCleared() throws IOException {
        // The storage state is set before the application is first fetched and created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication();
        File oldLog = file(Directory.getInstance().getLogsPath(), "old.log", 8);
        File weekLog = file(Directory.getInstance().getLogsPath(), "week.log", 6);
        File oldTrace = file(Directory.getInstance().getStacktracesPath(), "old_stacktrace.txt", 8);
        // Empty text means no clear has been recorded yet.
        assertEquals("", TaroLogsManager.getLastClearDateText());

        TaroLogsManager.clearLogs();

        assertFalse(oldLog.exists() || oldTrace.exists());
        assertTrue(weekLog.exists());
        assertNotEquals("", TaroLogsManager.getLastClearDateText());
    }
}
