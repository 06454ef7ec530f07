/*
 * Reads the TreeElement held in a FormEntryPrompt's mTreeElement field through reflection, giving
 * callers the node behind a question.
 */
package org.raltalor.collect.android.customization.forms.logic.helpers;

import java.lang.reflect.Field;

import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * Holds only static helpers.
 */
public final class JavaRosaHelper {

    /**
     * Get the node to which a question applies.
     * Returns an empty {@link TreeElement} if the node can't be read.
     */
    public static TreeElement getTreeElementFromFormEntryPrompt(FormEntryPrompt prompt) {
        // On any reflection failure, such as the field being absent or inaccessible, an empty
        // TreeElement is returned instead of throwing, so callers never receive null from this
        // path.
        TreeElement treeElement;
        try {
            // Reads the JavaRosa field by name, so renaming it in that library makes every call
            // fall back to the empty element.
            Field treeElementField = FormEntryPrompt.class.getDeclaredField("mTreeElement");
            // Lets get read the field when it is not public; without access, get throws and the
            // empty element is returned.
            treeElementField.setAccessible(true);
            treeElement = (TreeElement) treeElementField.get(prompt);
        } catch (Exception e) {
            treeElement = new TreeElement();
        }
        return treeElement;
    }
}
