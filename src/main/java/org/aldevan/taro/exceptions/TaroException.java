/*
 * Unchecked, so it can be thrown without being declared; the four constructors pass message and
 * cause straight to RuntimeException.
 */
package org.aldevan.taro.exceptions;

/**
 * General unchecked exception of the application.
 */
public class TaroException extends RuntimeException {

    public TaroException() {}

    public TaroException(String detailMessage) {
        super(detailMessage);
    }

    public TaroException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TaroException(Throwable throwable) {
        super(throwable);
    }

}
