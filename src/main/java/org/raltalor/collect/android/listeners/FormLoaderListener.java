/*
 * Callback through which FormLoaderTask reports, from its onPostExecute on the UI thread, either
 * the loaded form or an error message.
 */
package org.raltalor.collect.android.listeners;

import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Told by {@link FormLoaderTask} when loading has finished.
 */
public interface FormLoaderListener {

    /**
     * The form is loaded; {@link FormLoaderTask#getFormController()} holds it.
     */
    void loadingComplete(FormLoaderTask task);

    void loadingError(String errorMsg);
}
