/*
 * Resolves the URI to a form file and a media folder, then decrypts and parses the form in the
 * background and wraps it in a FormController. For an instance row it first reads instanceFilePath
 * and jrFormId from the instances table and finds the form by that id; a form URI is queried
 * directly. Any failure is logged and kept as a message. onPostExecute then stores the controller
 * and calls the listener with either the task or that message, so getFormController returns a
 * value only after that point.
 */
package org.raltalor.collect.android.tasks;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.InstanceInitializationFactory;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.xform.parse.XFormParser;
import org.javarosa.xform.util.XFormUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.raltalor.collect.android.database.contracts.FormsContract;
import org.raltalor.collect.android.database.contracts.InstanceContract;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.FormController;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Security;

/**
 * Loads a form in the background into a {@link FormController}. The URI is a form row
 * (a new instance is started in a new folder under {@link Collect#INSTANCES_PATH}) or an instance
 * row (its answers are read, from the savepoint when that is newer). Form and instance files are
 * stored encrypted.
 */
public class FormLoaderTask extends AsyncTask<Void, Void, FormController> {

    private static final String TAG = FormLoaderTask.class.getSimpleName();

    private final Uri mUri;
    private FormLoaderListener mFormLoaderListener;
    private FormController mFormController;
    private String mErrorMsg;

    public FormLoaderTask(Uri uri) {
        mUri = uri;
    }

    public void setFormLoaderListener(FormLoaderListener listener) {
        mFormLoaderListener = listener;
    }

    /**
     * The loaded form, once loading has finished without error.
     */
    public FormController getFormController() {
        return mFormController;
    }

    @Override
    protected FormController doInBackground(Void... params) {
        try {
            String instancePath = null;
            Uri formUri = mUri;
            String selection = null;
            String[] selectionArgs = null;
            // Only the authority decides the branch; any other authority is treated as a form URI
            // and queried as it stands.
            if (InstanceContract.AUTHORITY.equals(mUri.getAuthority())) {
                Cursor instance = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper()
                        .query(mUri, new String[]{"instanceFilePath", "jrFormId"}, null, null, null);
                try {
                    if (!instance.moveToFirst()) {
                        throw new FileNotFoundException("No instance " + mUri);
                    }
                    // The column order follows the projection: 0 is instanceFilePath and 1 is
                    // jrFormId.
                    instancePath = instance.getString(0);
                    // From here on the whole forms table is queried with a jrFormId filter; if
                    // several rows match, the first row returned is used.
                    formUri = FormsContract.FormsColumns.CONTENT_URI;
                    selection = "jrFormId=?";
                    selectionArgs = new String[]{instance.getString(1)};
                } finally {
                    instance.close();
                }
            }
            Cursor form = ODKDBOpenHelper.getInstance().getFormsSQLiteHelper()
                    .query(formUri, new String[]{"formFilePath", "formMediaPath"}, selection, selectionArgs, null);
            File formFile;
            File mediaFolder;
            try {
                if (!form.moveToFirst()) {
                    throw new FileNotFoundException("No form for " + mUri);
                }
                formFile = new File(form.getString(0));
                mediaFolder = new File(form.getString(1));
            } finally {
                form.close();
            }

            FormDef formDef = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(decrypt(formFile)));
            File instanceFile;
            if (instancePath != null) {
                instanceFile = new File(instancePath);
                File savepoint = SaveToDiskTask.savepointFile(instanceFile);
                // The savepoint is chosen when it exists and is at least as new as the instance
                // file, so a tie picks it too. For example, a savepoint stamped 2000 ms against an
                // instance stamped 1000 ms loads the savepoint.
                File source = savepoint.exists() && savepoint.lastModified() >= instanceFile.lastModified()
                        ? savepoint : instanceFile;
                XFormParser.loadXmlInstance(formDef, XFormParser.getXMLDocument(
                        new InputStreamReader(new ByteArrayInputStream(decrypt(source)), "UTF-8")));
                // false keeps the answers just loaded instead of starting a new instance.
                formDef.initialize(false, new InstanceInitializationFactory());
            } else {
                // The name is the form file's name without its last extension, then an underscore
                // and a yyyy-MM-dd_HH-mm-ss-SSS timestamp; the instance folder and its .xml file
                // both use it.
                String name = formFile.getName().replaceFirst("\\.[^.]*$", "") + "_"
                        + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(new Date());
                instanceFile = new File(Collect.INSTANCES_PATH + File.separator + name, name + ".xml");
                // Only the folder is created here; the instance file itself is written when the
                // form is saved.
                instanceFile.getParentFile().mkdirs();
                formDef.initialize(true, new InstanceInitializationFactory());
            }
            return new FormController(mediaFolder, new FormEntryController(new FormEntryModel(formDef)), instanceFile);
        } catch (Exception e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            // Falls back to toString when the exception has no message, so the listener never
            // receives a null message.
            mErrorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    private static byte[] decrypt(File file) throws IOException {
        // The whole file is decrypted into memory, so large forms or instances are held entirely
        // as one byte array.
        return Security.getInstance().getEncryptor().decryptFileToByteArray(file, false);
    }

    @Override
    protected void onPostExecute(FormController formController) {
        // Stored before the listener runs, so loadingComplete can read it through
        // getFormController.
        mFormController = formController;
        // With no listener set, the result is only stored.
        if (mFormLoaderListener != null) {
            if (formController != null) {
                mFormLoaderListener.loadingComplete(this);
            } else {
                mFormLoaderListener.loadingError(mErrorMsg);
            }
        }
    }
}
