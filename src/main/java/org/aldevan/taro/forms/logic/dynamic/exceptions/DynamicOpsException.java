/*
 * Reports a script conversion failure, carrying arbitrary log data and the default
 * dynamic-operations error string for display.
 */
package org.aldevan.taro.forms.logic.dynamic.exceptions;

import org.aldevan.taro.R;
import org.aldevan.taro.exceptions.TranslatableException;

public class DynamicOpsException extends TranslatableException {
    private static final int MESSAGE_ID = R.string.dynamic_ops_default_error;

    public DynamicOpsException(Object logData) {
        super(logData, MESSAGE_ID);
    }
}
