/*
 * Checked, so every method that lets a web failure through must declare it and its callers must
 * handle it. The constructors pass message and cause straight to Exception.
 */
package org.aldevan.taro.exceptions;

/**
 * Checked exception for a failed web operation, usually wrapping the underlying IOException. It
 * is the only failure that AttemptsRepeatingWebAgentDecorator retries.
 */
public class WebOperationException extends Exception {

    public WebOperationException() {}

    public WebOperationException(String detailMessage) {
        super(detailMessage);
    }

    public WebOperationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WebOperationException(Throwable throwable) {
        super(throwable);
    }

}
