package org.aldevan.taro.exceptions;

/**
 * An exception thrown when a Dialog that should be added already exists.
 */
@SuppressWarnings({"JavaDoc", "unused"})
public class DialogAlreadyExistException extends IllegalStateException {

    // Extends IllegalStateException, so it is unchecked and callers are not forced to catch it.
    public DialogAlreadyExistException() {
    }

    public DialogAlreadyExistException(String detailMessage) {
        super(detailMessage);
    }

    public DialogAlreadyExistException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DialogAlreadyExistException(Throwable throwable) {
        super(throwable);
    }
}
