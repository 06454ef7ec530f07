/*
 * A checked exception type with no state beyond message and cause, exposing the four standard
 * Exception constructors.
 */
package org.aldevan.taro.exceptions;

public class WebAuthorizationException extends Exception {

    public WebAuthorizationException() {
    }

    public WebAuthorizationException(String detailMessage) {
        super(detailMessage);
    }

    public WebAuthorizationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WebAuthorizationException(Throwable throwable) {
        super(throwable);
    }
}
