/*
 * Callback that SaveToDiskTask's onPostExecute calls with the outcome of a save.
 */
package org.raltalor.collect.android.listeners;

import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;

/**
 * Told by the SaveToDiskTask when saving has finished.
 */
public interface FormSavedListener {

    void savingComplete(SaveToDiskTaskResult result);
}
