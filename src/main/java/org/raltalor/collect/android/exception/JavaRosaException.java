/*
 * Checked exception that FormController throws in place of runtime failures from the form engine,
 * carrying either a message or the wrapped cause.
 */
package org.raltalor.collect.android.exception;

/**
 * Checked wrapper for failures of the form engine (for example an XPath error while evaluating a
 * relevance, constraint or calculation).
 */
public class JavaRosaException extends Exception {

    public JavaRosaException(String message) {
        super(message);
    }

    public JavaRosaException(Throwable cause) {
        super(cause);
    }
}
