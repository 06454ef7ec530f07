/*
 * A WebOperationException subtype that adds no state. Its four constructors pass message and cause
 * straight through, so a catch on WebOperationException also catches it.
 */
package org.aldevan.taro.exceptions;

/**
 * Exception to propagate continuous web operation failures.
 */
public class WebContinuousOperationFailureException extends WebOperationException {

    public WebContinuousOperationFailureException() {}

    public WebContinuousOperationFailureException(String detailMessage) {
        super(detailMessage);
    }

    public WebContinuousOperationFailureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WebContinuousOperationFailureException(Throwable throwable) {
        super(throwable);
    }

}
