/*
 * Pairs a copied Error with the form whose download failed. Because the form is transient, an
 * instance restored by Java serialization has a null form.
 */
package org.aldevan.taro.model.errors;

import org.aldevan.taro.forms.model.Form;

/**
 * An error of a form download together with the form it concerns.
 */
public class XFormDownloadError extends Error {

    private static final long serialVersionUID = 1L;

    /**
     * Form is not serializable.
     */
    private final transient Form relatedForm;

    private XFormDownloadError(Error error, Form relatedForm) {
        super(error);
        this.relatedForm = relatedForm;
    }

    public static XFormDownloadError fromError(Error error, Form form) {
        return new XFormDownloadError(error, form);
    }

    public Form getRelatedForm() {
        return relatedForm;
    }
}
