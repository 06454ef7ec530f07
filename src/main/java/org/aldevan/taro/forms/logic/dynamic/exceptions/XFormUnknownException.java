/*
 * Raised for save statuses other than required-but-empty or constraint-violated; it logs its class
 * name and shows the shared validation-conflict message.
 */
package org.aldevan.taro.forms.logic.dynamic.exceptions;

import org.aldevan.taro.R;
import org.aldevan.taro.exceptions.TranslatableException;

public class XFormUnknownException extends TranslatableException {
    private static final int MESSAGE_ID = R.string.dynamic_ops_xform_validation_conflict;

    public XFormUnknownException() {
        super(XFormUnknownException.class.getSimpleName(), MESSAGE_ID);
    }
}
