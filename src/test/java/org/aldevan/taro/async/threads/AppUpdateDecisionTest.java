/*
 * Hands SyncThread's update check a response whose download URL carries a version, for three
 * versions around the installed one. The decision is read from the thread's result bundle. Only
 * the version in the apk file name differs between the cases.
 */
package org.aldevan.taro.async.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.aldevan.taro.bundle.ProcessResultBundle;
import org.aldevan.taro.model.responses.AppUpdateCheckResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The server's version against the installed 4.7.0-demo decides update or downgrade; either way the sync stops. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppUpdateDecisionTest {
    @Test
    public void aNewerVersionNeedsAnUpdateAnOlderOneADowngradeAndTheSyncStopsAlways() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication();
        // 4.10 must count as newer than 4.7.0, so the parts are compared as numbers (10 above 7),
        // not as text. 4.6.9 is older, and an equal version needs neither an update nor a
        // downgrade, yet the sync still stops.
        assertDecision("4.10", true, false);
        assertDecision("4.6.9", false, true);
        assertDecision("4.7.0", false, false);
    }

    private static void assertDecision(String serverVersion, boolean update, boolean downgrade) {
        // A new thread for each case keeps each result bundle apart.
        SyncThread thread = new SyncThread(null, new Handler(Looper.getMainLooper()));
        thread.handleAppUpdateRequiredBeforeSync(
                new AppUpdateCheckResponse(true, "https://127.0.0.1/apk/TaroWorks" + serverVersion + ".apk"));
        ProcessResultBundle result = thread.mProcessResultBundle;
        assertEquals(serverVersion, update, result.isAppUpdateAvailable());
        assertEquals(serverVersion, downgrade, result.isAppDowngradeRequired());
        assertTrue(serverVersion, result.isSyncInterrupted());
    }
}
