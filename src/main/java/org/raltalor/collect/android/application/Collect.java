/*
 * Holds the process-wide application object, the storage layout of the form engine and the current
 * form controller. The path fields are computed once when the class loads, each from the ones
 * before it, starting at the external storage directory. sSingleton is set in onCreate, so
 * getInstance returns null until the application has been created. The controller is whatever was
 * last passed to setFormController and is shared by every caller that reads it.
 */
package org.raltalor.collect.android.application;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import org.raltalor.collect.android.logic.ActivityLogger;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;

/**
 * The form engine's application: where its files live, and the form being filled in.
 */
public class Collect extends Application {

    /**
     * These are plain static fields: assigning ODK_ROOT later does not change the derived paths,
     * which keep the values computed at class load.
     */
    public static String ODK_ROOT = Environment.getExternalStorageDirectory() + File.separator + "odk";
    public static String FORMS_PATH = ODK_ROOT + File.separator + "forms";
    public static String CASCADING_SELECTS_PATH = FORMS_PATH + File.separator + "cascadingSelects";
    public static String INSTANCES_PATH = ODK_ROOT + File.separator + "instances";
    public static String CACHE_PATH = ODK_ROOT + File.separator + ".cache";
    public static String METADATA_PATH = ODK_ROOT + File.separator + "metadata";
    /**
     * Databases live in the metadata folder, e.g. <root>/odk/metadata/forms.db.
     */
    public static String DATABASE_PATH = METADATA_PATH;
    public static String TMPFILE_PATH = CACHE_PATH + File.separator + "tmp.jpg";
    public static String TMPDRAWFILE_PATH = CACHE_PATH + File.separator + "tmpDraw.jpg";
    public static String TMPXML_PATH = CACHE_PATH + File.separator + "tmp.xml";
    public static String LOG_PATH = ODK_ROOT + File.separator + "log";

    private static final String DEFAULT_FONTSIZE = "16";

    private static Collect sSingleton;

    private FormController mFormController;
    private final ActivityLogger mActivityLogger = new ActivityLogger();

    public static Collect getInstance() {
        return sSingleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSingleton = this;
    }

    public FormController getFormController() {
        return mFormController;
    }

    public void setFormController(FormController formController) {
        mFormController = formController;
    }

    public ActivityLogger getActivityLogger() {
        return mActivityLogger;
    }

    /**
     * The "font_size" setting, stored obfuscated in the default preferences.
     */
    public static int getQuestionFontsize() {
        return Integer.parseInt(new SharedPreferencesObfuscationWrapper(
                PreferenceManager.getDefaultSharedPreferences(getInstance()),
                Security.getInstance().getEncryptor()).getString("font_size", DEFAULT_FONTSIZE));
    }

    /**
     * Creates the form, instance and cache folders from the current paths.
     *
     * @throws RuntimeException when external storage is not mounted or a folder cannot be made
     */
    public static void createODKDirs() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new RuntimeException("External storage is not mounted: " + state);
        }
        // Checking isDirectory first lets existing folders pass; mkdirs also makes missing
        // parents, and fails when a plain file already holds the name.
        for (String path : new String[]{ODK_ROOT, FORMS_PATH, INSTANCES_PATH, CACHE_PATH}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new RuntimeException("Cannot create directory: " + path);
            }
        }
    }
}
