/*
 * Declares a callback that receives a FormController through its single run method.
 */
package org.raltalor.collect.android.customization.forms.logic;

import org.raltalor.collect.android.logic.FormController;

public interface PostFormLoaderIteratorInterface {

    void run(FormController formController);
}
