/*
 * Calls LogoutThread's private canLogout through reflection after filling the thread's error list
 * in different ways, and finally after storing a closed job. The same thread is used throughout,
 * so each step starts from the errors the one before left behind. When canLogout allows the logout
 * past a lone 10018 error, it also removes that error from the list.
 */
package org.aldevan.taro.async.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

import org.aldevan.taro.dao.JobAndTaskActivitiesDao;
import org.aldevan.taro.dtos.JobItemDto;
import org.aldevan.taro.model.JobActivityStatus;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The logout goes on with no errors, or with error 10018 alone while no completed job waits for upload. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CanLogoutTest {
    @Test
    public void onlyError10018WithNothingWaitingIsTolerated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication();
        LogoutThread thread = new LogoutThread(null, new Handler(Looper.getMainLooper()));
        Method canLogout = LogoutThread.class.getDeclaredMethod("canLogout");
        canLogout.setAccessible(true);
        // With no errors the logout is allowed.
        assertTrue((Boolean) canLogout.invoke(thread));

        thread.mErrors.add(ResponseError.createStaticResponseError(new Error(10018, "m", null)));
        assertTrue((Boolean) canLogout.invoke(thread));
        // Allowing the logout emptied the list, so the next step starts with no errors.
        assertTrue(thread.mErrors.isEmpty());

        thread.mErrors.add(ResponseError.createStaticResponseError(new Error(20013, "m", null)));
        assertFalse((Boolean) canLogout.invoke(thread));
        thread.mErrors.add(ResponseError.createStaticResponseError(new Error(10018, "m", null)));
        // Error 20013 refuses the logout by itself, and adding a 10018 beside it does not change
        // that.
        assertFalse((Boolean) canLogout.invoke(thread));

        thread.mErrors.clear();
        thread.mErrors.add(ResponseError.createStaticResponseError(new Error(10018, "m", null)));
        // A job activity stored with status CLOSED counts as a completed job waiting for upload.
        new JobAndTaskActivitiesDao().createJobActivity(new JobItemDto("JT-001", "Farm visit"), null, null, "job", JobActivityStatus.CLOSED);
        assertFalse((Boolean) canLogout.invoke(thread));
        // When the logout is refused, the 10018 error stays in the list.
        assertEquals(1, thread.mErrors.size());
    }
}
