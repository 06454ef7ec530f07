/*
 * A Rhino JavaScriptException that also carries an int resource id, set at construction and
 * returned unchanged.
 */
package org.aldevan.taro.exceptions;

import org.mozilla.javascript.JavaScriptException;

public class TranslatableException extends JavaScriptException {

    private final int mResourceId;

    public TranslatableException(Object value, int resourceId) {
        super(value);

        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
