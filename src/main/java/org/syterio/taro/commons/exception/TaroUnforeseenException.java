package org.syterio.taro.commons.exception;

/**
 * Thrown when something happens that the code does not foresee, e.g. an unexpected response.
 */
public class TaroUnforeseenException extends RuntimeException {

    public TaroUnforeseenException(String message) {
        super(message);
    }

    public TaroUnforeseenException(String message, Throwable cause) {
        super(message, cause);
    }
}
