/*
 * Collects the errors of a response in one list, filled by Gson from JSON or built by the static
 * factories, each of which wraps one error in a new instance. Every access goes through getErrors,
 * so a null list left by Gson is replaced before use. Equality, hashing and toString all work on
 * that list. getEndpointNotFoundError cuts the endpoint out of the platform's message before it
 * builds a NotFoundError.
 */
package org.aldevan.taro.model.errors;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors of one response or operation. The list is the instance's own and may be changed by
 * callers.
 */
public class ResponseError implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The platform's message of a missing endpoint ends with the endpoint after this text.
     */
    private static final String URL_PREFIX = "URL ";

    /**
     * Gson fills the list from either the "errors" or the "error" key.
     */
    @SerializedName(value = "errors", alternate = {"error"})
    private List<Error> errors;

    public ResponseError() {
        this.errors = new ArrayList<>();
    }

    public ResponseError(List<Error> errors) {
        // Copies the given list, so later changes to the argument do not reach this instance. A
        // null list throws NullPointerException.
        this.errors = new ArrayList<>(errors);
    }

    /**
     * Never null, also after Gson set the list to null.
     */
    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public boolean hasErrors() {
        return !getErrors().isEmpty();
    }

    public void addError(Error error) {
        getErrors().add(error);
    }

    public static ResponseError createStaticResponseError(Error error) {
        ResponseError responseError = new ResponseError();
        responseError.addError(error);
        return responseError;
    }

    public static ResponseError getBandwidthLimitError() {
        return createStaticResponseError(Error.create(80019, "The bandwidth limit of the server has been exceeded. Try again later."));
    }

    /**
     * Holds a NotFoundError naming the endpoint taken from the platform's message.
     */
    public static ResponseError getEndpointNotFoundError(Error sfError) {
        // Example: "Could not find a match for URL /services/x " gives "/services/x". lastIndexOf
        // picks the last "URL " and trim drops the spaces around the endpoint. A message without
        // "URL " is used whole as the endpoint, and a null message gives null for both.
        String message = sfError.getErrorMessage();
        int urlIndex = message == null ? -1 : message.lastIndexOf(URL_PREFIX);
        String invalidEndpoint = urlIndex < 0 ? message : message.substring(urlIndex + URL_PREFIX.length()).trim();
        return createStaticResponseError(new NotFoundError(message, invalidEndpoint));
    }

    public static ResponseError getNoAccessToApexClassForbiddenError(Error sfError) {
        return createStaticResponseError(new Error(80020, "The user has no access to a server class: " + sfError.getErrorMessage(), null));
    }

    public static ResponseError getObjectFieldLevelSecurityError(Error sfError) {
        return createStaticResponseError(new Error(80021, "The user has no access to an object or field on the server: " + sfError.getErrorMessage(), null));
    }

    public static ResponseError getAnyApexError(String cause) {
        return createStaticResponseError(new Error(80022, "The server failed to process the request: " + cause, null));
    }

    public static ResponseError getEmptyMediaError() {
        return createStaticResponseError(Error.create(80017, "A media file of the form is empty."));
    }

    public static ResponseError getTooLargeMediaError() {
        return createStaticResponseError(Error.create(80018, "A media file of the form is larger than 5 MB."));
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = this == o;
        // The classes must match exactly, so a subclass instance never equals a plain
        // ResponseError. The lists are compared in order, element by element.
        if (!equal && o != null && getClass() == o.getClass()) {
            equal = getErrors().equals(((ResponseError) o).getErrors());
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same list that equals compares, so the two stay consistent.
        return getErrors().hashCode();
    }

    @Override
    public String toString() {
        return "ResponseError{errors=" + getErrors() + "}";
    }
}
