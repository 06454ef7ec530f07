package org.raltalor.collect.android.exception;

/**
 * Checked wrapper for failures of the form engine (for example an XPath error while evaluating a
 * relevance, constraint or calculation).
 */
public class ElroVexException extends Exception {

    public ElroVexException(String message) {
        super(message);
    }

    public ElroVexException(Throwable cause) {
        super(cause);
    }
}
