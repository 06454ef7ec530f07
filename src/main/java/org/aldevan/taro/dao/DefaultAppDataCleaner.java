/*
 * Wipes locally stored app data, one store per method, with no shared state besides the context
 * and logger taken at construction. Table-backed stores (job templates, ODK forms) are emptied row
 * by row through their SQLite helpers. Whole-database stores (metadata, scoring, forms metadata)
 * are removed with Context.deleteDatabase. Cascading-select files are cleared from disk. The
 * methods do not depend on each other, so callers may invoke any subset in any order.
 */
package org.aldevan.taro.dao;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.forms.dao.FormsClearHelper;
import org.aldevan.taro.forms.database.FormsMetadataSQLiteHelper;
import org.aldevan.taro.scoring.databases.ScoringSQLiteHelper;
import org.aldevan.taro.utilities.SQLHelperUtils;
import org.syterio.taro.commons.application.logs.Logger;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.SQLhelpers.FormsSQLiteHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;

public class DefaultAppDataCleaner implements AppDataCleaner {

    private static final String TAG = DefaultAppDataCleaner.class.getSimpleName();
    private static final String NOT_IN = " NOT IN ";
    private final Context mContext;
    private Logger mLogger;

    /**
     * Uses the application singleton as the Context for every database deletion.
     */
    public DefaultAppDataCleaner() {
        this(Taro.getInstance());
    }

    private DefaultAppDataCleaner(Context context) {
        mContext = context;
        mLogger = TaroLoggerManager.getLogger();
    }

    @Override
    public void cleanJobTemplatesData() {
        JobTemplatesSQLiteHelper dbHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
        // A null selection deletes every row, so each of these six tables ends up empty.
        dbHelper.delete(JobTemplatesContract.ContentMetaData.CONTENT_URI, null, null);
        dbHelper.delete(TaskTemplatesContract.ContentMetaData.CONTENT_URI, null, null);
        dbHelper.delete(MappingContract.ContentMetaData.CONTENT_URI, null, null);
        dbHelper.delete(HierarchyLevelContract.ContentMetaData.CONTENT_URI, null, null);
        dbHelper.delete(HierarchyInfoContract.ContentMetaData.CONTENT_URI, null, null);
        dbHelper.delete(FieldInfoContract.ContentMetaData.CONTENT_URI, null, null);

        boolean metadataDatabaseDeleted = mContext.deleteDatabase("metadata.db");
        // deleteDatabase returns false when it could not remove the file, so the file is then
        // deleted directly from the app's databases directory; that second delete's result is
        // ignored.
        if (!metadataDatabaseDeleted) {
            new File(Directory.getInstance().getDatabasesPath() + File.separator + "metadata.db").delete();
        }
    }

    @Override
    public void cleanScoringData() {
        ScoringSQLiteHelper dbHelper = TaroDBOpenHelper.getInstance().getScoringSQLiteHelper();
        // The helper's connection is closed before the file is removed, so no open handle is left
        // pointing at the deleted database.
        dbHelper.close();
        mContext.deleteDatabase("scoring.db");
    }

    @Override
    public void clearForms() {
        // Collects the form ids still referenced by jobs, tasks and their activities; those forms
        // must survive the cleanup.
        Set<String> formsIdsToKeep = FormsClearHelper.getFormIdsToKeep(new JobAndTaskActivitiesDao(), new JobsDao(),
                new TasksDao(), new FormsDao());

        FormsSQLiteHelper dbHelper = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper();
        String selection = null;
        // With nothing to keep, the selection stays null and every form row is deleted; otherwise
        // only rows whose jrFormId is outside the kept set are removed.
        if (!formsIdsToKeep.isEmpty()) {
            selection = "jrFormId" + NOT_IN
                    + SQLHelperUtils.prepareSelectInArrayStatementWithData(formsIdsToKeep.toArray());
        }

        dbHelper.delete(FormsContract.FormsColumns.CONTENT_URI, selection, null);
    }

    @Override
    public void cleanFormsMetadata() {
        FormsMetadataSQLiteHelper dbHelper = TaroDBOpenHelper.getInstance().getFormsMetadataSQLiteHelper();
        // Closed first for the same reason as the scoring database.
        dbHelper.close();
        mContext.deleteDatabase("forms_metadata.db");
    }

    @Override
    public void cleanCascadingSelectFiles() {
        File cascadingSelectsDir = new File(Taro.CASCADING_SELECTS_PATH);
        try {
            // cleanDirectory empties the folder but keeps the folder itself; a missing folder is
            // skipped because cleanDirectory would throw on it.
            if (cascadingSelectsDir.exists()) {
                FileUtils.cleanDirectory(cascadingSelectsDir);
            }
        } catch (IOException e) {
            // A failure is only logged, so callers cannot tell the cleanup was incomplete.
            mLogger.logAction(TAG, e.getMessage());
        }
    }
}
