package org.syterio.taro.commons.exception;

/**
 * Thrown when a component is used before it is ready, e.g. a singleton before its init().
 */
public class TaroIllegalStateException extends IllegalStateException {

    public TaroIllegalStateException(String message) {
        super(message);
    }
}
