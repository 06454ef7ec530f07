/*
 * An Error with the fixed code 80005 that also carries the endpoint the server did not know.
 */
package org.aldevan.taro.model.errors;

/**
 * An endpoint the server does not know; all of them are shown as one error listing the endpoints.
 */
public class NotFoundError extends Error {

    private static final long serialVersionUID = 1L;

    private final String invalidEndpoint;

    public NotFoundError(String errorMessage, String invalidEndpoint) {
        // Made through the public constructor, so the translation is empty. The endpoint takes no
        // part in equals or ordering, so errors with one message but different endpoints are
        // equal.
        super(80005, errorMessage, null);
        this.invalidEndpoint = invalidEndpoint;
    }

    public String getInvalidEndpoint() {
        return invalidEndpoint;
    }
}
