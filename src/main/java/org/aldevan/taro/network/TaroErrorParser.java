/*
 * Turns a failed response's status code and body text into a ResponseError. parse looks at the
 * status first: 509 gets a fixed bandwidth-limit error and the body is never read. Any other code
 * goes to lookForErrors. That method reads the body as a single ResponseError object, then as a
 * JSON array of Error, and otherwise builds a one-item list holding the unexpected-exception
 * error. The first error of that result is then matched against the status code, and a match
 * replaces the whole ResponseError with a more specific one.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.JsonUtils;

/**
 * Parses all the error data that a server/api might send after a request is processed.
 */
public class TaroErrorParser {

    /**
     * Set once in the constructor; the status code it carries is read by parse and by three of the
     * four pattern checks.
     */
    private final Response.Basic mBasicResponse;
    private final String mBody;

    /**
     * The default constructor.
     */
    public TaroErrorParser(Response.Basic basicResponse, String body) {
        mBasicResponse = basicResponse;
        mBody = body;
    }

    /**
     * Parses different types of error messages that can be sent by the server. The body is read either as a
     * single error object or as a JSON array of errors. More error-types can be added with the help of this method.
     *
     * @return the parsed response error
     */
    public ResponseError parse() {
        ResponseError responseError;
        switch (mBasicResponse.getStatusCode()) {
            case 509: {
                // Bandwidth Exceeded
                responseError = ResponseError.getBandwidthLimitError();
                break;
            }
            default: {
                responseError = lookForErrors();
                break;
            }
        }
        return responseError;
    }

    private ResponseError lookForErrors() {
        ResponseError responseError;
        try {
            // A body that fails as an object throws JsonSyntaxException and falls through to the
            // array attempt below.
            responseError = JsonUtils.getObj(mBody, ResponseError.class);
        } catch (JsonSyntaxException e) {
            // probably the payload is a JSON array
            try {
                TypeToken<List<Error>> errorsListTypeToken = new TypeToken<List<Error>>() {
                };
                List<Error> errors = (List<Error>) JsonUtils.getObj(mBody, errorsListTypeToken.getType());
                responseError = new ResponseError(errors);
            } catch (JsonSyntaxException ex) {
                // neither ResponseError nor array is returned
                responseError = new ResponseError(Arrays.asList(Error.createSalesForceUnexpectedException()));
            }
        }
        // Covers a parse that returned null instead of throwing, so later code can call getErrors
        // without a null check.
        if (responseError == null) {
            responseError = new ResponseError(Arrays.asList(Error.createSalesForceUnexpectedException()));
        }
        // Only a non-null result replaces the parsed error; otherwise the server's own errors are
        // kept as they are.
        ResponseError sfPlatformResponseError = checkIfGeneratedBySFPlatform(responseError.getErrors());
        if (sfPlatformResponseError != null) {
            responseError = sfPlatformResponseError;
        }
        return responseError;
    }

    private ResponseError checkIfGeneratedBySFPlatform(List<Error> errors) {
        ResponseError result = null;
        // A null or empty list yields null, which keeps the parsed ResponseError unchanged.
        if (errors != null && !errors.isEmpty()) {
            Error error = errors.get(0);
            // The checks run in order and the first match wins, so an error matching both the
            // not-found and apex patterns at status 404 becomes an endpoint-not-found error.
            if (isEndpointNotFoundErrorGeneratedBySF(error)) {
                result = ResponseError.getEndpointNotFoundError(error);
            } else if (isForbiddenErrorGeneratedBySF(error)) {
                result = ResponseError.getNoAccessToApexClassForbiddenError(error);
            } else if(isObjectFieldLevelSecurityErrorGeneratedBySF(error)) {
                result = ResponseError.getObjectFieldLevelSecurityError(error);
            } else if(isAnyApexError(error)) {
                String cause = getApexErrorCause(error);
                result = ResponseError.getAnyApexError(cause);
            }
        }
        return result;
    }

    private boolean isEndpointNotFoundErrorGeneratedBySF(Error error) {
        // For example, a not-found or unknown error code with status 404 gives true, while the
        // same code with status 400 gives false and falls through to the later checks.
        return error != null && (error.isNotFoundErrorCode() || error.hasSFUnknownErrorCode()) && mBasicResponse.getStatusCode() == 404;
    }

    private boolean isForbiddenErrorGeneratedBySF(Error error) {
        return error != null && error.isForbiddenErrorCode() && mBasicResponse.getStatusCode() == 403;
    }

    private boolean isObjectFieldLevelSecurityErrorGeneratedBySF(Error error) {
        return error != null && error.isObjectFieldSecurityLevelErrorCode() && mBasicResponse.getStatusCode() == 500;
    }

    private boolean isAnyApexError(Error error) {
        return error != null && error.isApexErrorErrorCode();
    }

    private String getApexErrorCause(Error error) {
        // A null message becomes an empty string, so getAnyApexError always receives a non-null
        // cause.
        return error.getErrorMessage() != null ? error.getErrorMessage() : "";
    }
}
