/*
 * Recreates what a 2.x install leaves behind before the app starts: an older version code, a saved
 * url preference, a legacy log file and a stray file in the legacy instances folder. It then
 * starts the app and checks the upgrade that runs at start-up. The asserts cover the order of
 * progress broadcasts, the new version code, the kept url preference, the removed legacy root, the
 * moved log decrypting to its old text, and the screen on top.
 */
package org.aldevan.taro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.OnDevice;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.services.AppUpgradeIntentService.Progress;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.syterio.taro.commons.security.Security;

import stubs.host.Device;

/** Data left by a 2.x version is encrypted and moved by the upgrade screen, which then returns to the Dashboard. */
public class AppUpgradeTest extends OnDevice {
    @Test
    public void anOlderVersionsDataIsUpgradedStepByStep() throws Exception {
        // All set-up comes before Device.start, because the asserts run directly after it with no
        // waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Taro taro = (Taro) RuntimeEnvironment.getApplication();
        taro.setLastAppVersionCode(22000);
        taro.getSharedPreferences("taro", Context.MODE_PRIVATE).edit().putString("url", server.communityUrl()).commit();
        File legacyLog = new File(Directory.Legacy.LOGS_LEGACY_PATH, "old.log");
        legacyLog.getParentFile().mkdirs();
        Files.write(legacyLog.toPath(), "plain log".getBytes(StandardCharsets.UTF_8));
        // Dates the log one minute before the app start time, making it older than the current
        // run.
        legacyLog.setLastModified(taro.getAppStartTime() - 60_000);
        // a plain file beside the instance folders is passed over
        File strayFile = new File(Directory.Legacy.INSTANCES_LEGACY_PATH, ".nomedia");
        strayFile.getParentFile().mkdirs();
        strayFile.createNewFile();
        List<Progress> steps = new ArrayList<>();
        // Registered before the app starts so no progress broadcast is missed; each broadcast adds
        // its Progress extra to steps in arrival order.
        LocalBroadcastManager.getInstance(taro).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((Progress) intent.getSerializableExtra("progress"));
            }
        }, new IntentFilter("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS"));

        device = Device.start();

        assertEquals(Arrays.asList(Progress.ENCRYPT_FILES_STARTED, Progress.ENCRYPT_DATABASES_STARTED,
                Progress.ENCRYPT_SHARED_PREFERENCES_STARTED, Progress.MOVE_DATA_STARTED,
                Progress.MOVE_ODK_DATABASES_STARTED, Progress.APP_UPGRADE_COMPLETED), steps);
        assertEquals(40700, taro.getLastAppVersionCode());
        assertEquals(server.communityUrl(), taro.getPreferenceString("url"));
        assertFalse(new File(Directory.Legacy.TARO_LEGACY_ROOT).exists());
        File movedLog = new File(Directory.getInstance().getLogsPath(), "old.log");
        // Decrypting the moved file back to the original text shows the log was encrypted during
        // the move.
        assertEquals("plain log", new String(Security.getInstance().getEncryptor().decryptFileToByteArray(movedLog, false), StandardCharsets.UTF_8));
        assertTrue(device.screen(), device.top() instanceof org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity);
    }
}
