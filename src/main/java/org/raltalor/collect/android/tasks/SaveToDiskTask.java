/*
 * Takes the controller from the application when constructed. In the background it validates first
 * when asked, serializes the main instance to XML, writes it encrypted, updates or inserts the
 * instances row, deletes the savepoint and copies the file to a backup folder. The savepoint
 * helpers are static so they can write the same encrypted format outside a full save, and
 * FormLoaderTask reads the savepoint back when it is the newer file. onPostExecute saves pending
 * media changes only after a successful save and then calls the listener.
 */
package org.raltalor.collect.android.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.javarosa.form.api.FormEntryController;
import org.javarosa.model.xform.XFormSerializingVisitor;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.SQLhelpers.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.contracts.InstanceContract;
import org.raltalor.collect.android.listeners.FormSavedListener;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Security;

/**
 * Saves the current form's instance in the background: validates it first when it is to be marked
 * complete, writes it encrypted into its instance folder, records it in the instances table and
 * keeps a copy in the app's "instances_backup" folder. Reports {@link #SAVED},
 * {@link #SAVED_AND_EXIT}, {@link #SAVE_ERROR} or the failing validation status.
 */
public class SaveToDiskTask extends AsyncTask<Void, Void, SaveToDiskTaskResult> {

    private static final String TAG = SaveToDiskTask.class.getSimpleName();

    /**
     * These codes go into SaveToDiskTaskResult; a failed validation carries an ANSWER_* status
     * from FormEntryController instead.
     */
    public static final int SAVED = 500;
    public static final int SAVE_ERROR = 501;
    public static final int SAVED_AND_EXIT = 504;

    private final FormController mFormController;
    private final boolean mExitAfterSave;
    private final boolean mMarkCompleted;
    private final String mInstanceName;
    private FormSavedListener mSavedListener;

    /**
     * Saves the form held by {@link Collect#getFormController()}.
     *
     * @param instanceName the name to show for the instance, or null to keep the stored one
     */
    public SaveToDiskTask(boolean exitAfterSave, boolean markCompleted, String instanceName) {
        // Read once, so a later change of the application's controller does not affect this task.
        mFormController = Collect.getInstance().getFormController();
        mExitAfterSave = exitAfterSave;
        mMarkCompleted = markCompleted;
        mInstanceName = instanceName;
    }

    public void setFormSavedListener(FormSavedListener listener) {
        mSavedListener = listener;
    }

    /**
     * Where the unsaved changes of an instance are kept until it is saved.
     */
    public static File savepointFile(File instanceFile) {
        // The savepoint name depends only on the instance file's name; for example, survey_a.xml
        // gives survey_a.xml.save in CACHE_PATH.
        return new File(Collect.CACHE_PATH, instanceFile.getName() + ".save");
    }

    /**
     * Writes the current answers to the savepoint of the form's instance.
     */
    public static void writeSavepoint(FormController formController) throws IOException {
        writeInstance(formController, savepointFile(formController.getInstancePath()));
    }

    @Override
    protected SaveToDiskTaskResult doInBackground(Void... params) {
        if (mMarkCompleted) {
            // On failure, validation also moves the controller to the first failing question, so
            // the form screen can show it.
            int status = mFormController.validateAnswers(true);
            if (status != FormEntryController.ANSWER_OK) {
                // Nothing is written when validation fails, and the result carries the ANSWER_*
                // status rather than SAVE_ERROR.
                return SaveToDiskTaskResult.errorResult(status);
            }
            // Post-processing runs only for completed instances and before serializing, so its
            // changes reach the written file.
            mFormController.getFormDef().postProcessInstance();
        }
        try {
            File instanceFile = mFormController.getInstancePath();
            writeInstance(mFormController, instanceFile);
            // The row is written after the file, so a failed write leaves the database untouched.
            long rowId = updateInstanceDatabase(instanceFile);
            // The savepoint is deleted only after both the file and the row succeed; on failure it
            // stays, and the loader keeps preferring it while it is the newer file.
            savepointFile(instanceFile).delete();
            // A failed backup does not fail the save; it is only passed to the result as false.
            return SaveToDiskTaskResult.savedResult(mExitAfterSave ? SAVED_AND_EXIT : SAVED, rowId, backup(instanceFile));
        } catch (IOException | RuntimeException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            return SaveToDiskTaskResult.errorResult(SAVE_ERROR);
        }
    }

    private static void writeInstance(FormController formController, File file) throws IOException {
        // The engine's visitor serializes the main instance, and the whole XML is built in memory
        // before anything is written.
        byte[] xml = new XFormSerializingVisitor().serializeInstance(formController.getFormDef().getInstance());
        // Creates the instance folder or the cache folder when it is missing.
        file.getParentFile().mkdirs();
        OutputStream out = Security.getInstance().getEncryptor().getEncryptedFileOutputStream(file);
        try {
            out.write(xml);
        } finally {
            // Closed in finally, so the stream is released even when write throws.
            out.close();
        }
    }

    /**
     * Updates the instance's row, or adds it, and returns its _id.
     */
    private long updateInstanceDatabase(File instanceFile) {
        InstanceSQLiteHelper helper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();
        ContentValues values = new ContentValues();
        // status is always set, so saving a completed instance again without marking it complete
        // turns it back to incomplete.
        values.put("status", mMarkCompleted ? "complete" : "incomplete");
        // A null name keeps the stored displayName on update and leaves it unset on insert.
        if (mInstanceName != null) {
            values.put("displayName", mInstanceName);
        }
        // The row is looked up by absolute path, so a match needs the stored instanceFilePath to
        // be that same absolute path.
        Cursor cursor = helper.query(InstanceContract.InstanceColumns.CONTENT_URI, new String[]{"_id"},
                "instanceFilePath=?", new String[]{instanceFile.getAbsolutePath()}, null);
        try {
            if (cursor.moveToFirst()) {
                long rowId = cursor.getLong(0);
                helper.update(ContentUris.withAppendedId(InstanceContract.InstanceColumns.CONTENT_URI, rowId), values, null, null);
                return rowId;
            }
        } finally {
            cursor.close();
        }
        // Only a new row gets the path and jrFormId, which is taken from the id attribute of the
        // main instance's root element.
        values.put("instanceFilePath", instanceFile.getAbsolutePath());
        values.put("jrFormId", mFormController.getFormDef().getMainInstance().getRoot().getAttributeValue(null, "id"));
        // parseId reads the new _id from the last segment of the row URI that insert returns.
        return ContentUris.parseId(helper.insert(InstanceContract.InstanceColumns.CONTENT_URI, values));
    }

    /**
     * Copies the saved file to instances_backup/&lt;instance folder&gt;/ in the app's files.
     */
    private boolean backup(File instanceFile) {
        File backupFile = new File(new File(new File(Collect.getInstance().getFilesDir(), "instances_backup"),
                instanceFile.getParentFile().getName()), instanceFile.getName());
        try {
            backupFile.getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites the previous backup, so the copy always follows the
            // latest save.
            Files.copy(instanceFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(SaveToDiskTaskResult result) {
        // Media changes pending in MediaSoftDeleter are saved only when the instance itself was
        // saved; validation and write errors leave them pending.
        if (result.getStatusCode() == SAVED || result.getStatusCode() == SAVED_AND_EXIT) {
            MediaSoftDeleter.getInstance().saveChanges();
        }
        if (mSavedListener != null) {
            mSavedListener.savingComplete(result);
        }
    }
}
