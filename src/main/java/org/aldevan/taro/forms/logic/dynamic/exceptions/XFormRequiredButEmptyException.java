/*
 * Raised when a script leaves a required form question empty; it logs its class name and shows the
 * shared validation-conflict message.
 */
package org.aldevan.taro.forms.logic.dynamic.exceptions;

import org.aldevan.taro.R;
import org.aldevan.taro.exceptions.TranslatableException;

public class XFormRequiredButEmptyException extends TranslatableException {
    private static final int MESSAGE_ID = R.string.dynamic_ops_xform_validation_conflict;

    public XFormRequiredButEmptyException() {
        super(XFormRequiredButEmptyException.class.getSimpleName(), MESSAGE_ID);
    }
}
