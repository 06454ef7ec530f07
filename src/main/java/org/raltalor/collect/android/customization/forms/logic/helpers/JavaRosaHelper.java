package org.raltalor.collect.android.customization.forms.logic.helpers;

import java.lang.reflect.Field;

import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryPrompt;

public final class JavaRosaHelper {

    /**
     * Get the node to which a question applies.
     * Returns an empty {@link TreeElement} if the node can't be read.
     */
    public static TreeElement getTreeElementFromFormEntryPrompt(FormEntryPrompt prompt) {
        // On any reflection failure, such as the field being absent or inaccessible, an empty
        // TreeElement is returned instead of throwing, so callers never receive null from this
        // path.
        TreeElement theNamedElement;
        try {
            // Reads the JavaRosa field by name, so renaming it in that library makes every call
            // fall back to the empty element.
            Field idField = FormEntryPrompt.class.getDeclaredField("mTreeElement");
            idField.setAccessible(true);
            theNamedElement = (TreeElement) idField.get(prompt);
        } catch (Exception e) {
            theNamedElement = new TreeElement();
        }
        return theNamedElement;
    }
}
