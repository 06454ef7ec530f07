/*
 * Raised when a script's answer breaks a form constraint; it logs its class name and shows the
 * same validation-conflict message as the other XForm exceptions.
 */
package org.aldevan.taro.forms.logic.dynamic.exceptions;

import org.aldevan.taro.R;
import org.aldevan.taro.exceptions.TranslatableException;

public class XFormValidationConstraintViolatedException extends TranslatableException {
    private static final int MESSAGE_ID = R.string.dynamic_ops_xform_validation_conflict;

    public XFormValidationConstraintViolatedException() {
        super(XFormValidationConstraintViolatedException.class.getSimpleName(), MESSAGE_ID);
    }
}
