/*
 * Pairs a copied Error with the forms it affects; instances are made only through fromError.
 */
package org.aldevan.taro.model.errors;

import java.util.List;

import org.aldevan.taro.forms.model.Form;

/**
 * An error of a cascading select download together with the forms that use the cascading select.
 */
public class CascadingSelectDownloadError extends Error {

    private static final long serialVersionUID = 1L;

    /**
     * Form is not serializable.
     */
    private final transient List<Form> relatedForms;

    private CascadingSelectDownloadError(Error error, List<Form> relatedForms) {
        // Copies code, message, item and translation through Error's copy constructor. The forms
        // take no part in equals, so two such errors with the same fields are equal.
        super(error);
        this.relatedForms = relatedForms;
    }

    public static CascadingSelectDownloadError fromError(Error error, List<Form> forms) {
        return new CascadingSelectDownloadError(error, forms);
    }

    /**
     * Null after deserialization, since the field is transient.
     */
    public List<Form> getRelatedForms() {
        return relatedForms;
    }
}
