/*
 * Runs the upgrade service once, with stored version code 30000 and a forms database placed in the
 * metadata folder, and collects every progress broadcast. Only the database move should run. The
 * file should end up in the legacy database folder, and the stored code should rise to the
 * installed one. onHandleIntent is called directly, so the work runs on the test thread and the
 * broadcasts arrive only when the main looper is idled.
 */
package org.aldevan.taro.async.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.async.services.AppUpgradeIntentService.Progress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The upgrade runs only the steps above the stored version (here 3.00: the form databases move) and then records the installed one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppUpgradeStepsTest {
    @Test
    public void onlyTheStepsAfterTheStoredVersionRun() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Taro taro = (Taro) RuntimeEnvironment.getApplication();
        taro.setLastAppVersionCode(30000);
        File formsDb = new File(Taro.METADATA_PATH, "forms.db");
        formsDb.getParentFile().mkdirs();
        // The move step needs a file to move. createNewFile returning true also shows that no copy
        // was left behind from an earlier run.
        assertTrue(formsDb.createNewFile());
        List<Progress> steps = new ArrayList<>();
        // The receiver is registered before the service runs, so no broadcast is missed. Each
        // progress value arrives as a serializable extra.
        LocalBroadcastManager.getInstance(taro).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((Progress) intent.getSerializableExtra("progress"));
            }
        }, new IntentFilter("org.aldevan.taro.intent.action.APP_UPGRADE_PROGRESS"));

        Robolectric.buildService(AppUpgradeIntentService.class).create().get().onHandleIntent(new Intent());
        // Local broadcasts are posted to the main looper, so idling it delivers them into the list
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Progress.MOVE_ODK_DATABASES_STARTED, Progress.APP_UPGRADE_COMPLETED), steps);
        assertFalse(formsDb.exists());
        assertTrue(new File(Directory.Legacy.getDatabaseLegacyPath(), "forms.db").exists());
        assertEquals(taro.getAppVersionCode(), taro.getLastAppVersionCode());
    }
}
