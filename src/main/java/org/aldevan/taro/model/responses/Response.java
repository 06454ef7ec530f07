/*
 * Wraps the outcome of a web call: status details in Basic, an optional deserialized body, and a
 * ResponseError. The constructor never leaves the ResponseError null. Static factories build
 * success or failure results. Failures that come from exceptions wrap the cause in a
 * TaroUnexpectedException and use status 0, because no HTTP status is available. hasErrors checks
 * the body first if the body is itself a ResponseError, and sessionExpired combines a 401 status
 * with the first error's code.
 */
package org.aldevan.taro.model.responses;

import java.io.IOException;

import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.StatusCode;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.network.OAuth2SessionExpirable;

public class Response<T> implements OAuth2SessionExpirable {
    private final Basic mBasic;
    private final T     mDeserializedResponse;
    private final ResponseError mResponseError;


    /**
     * The raw Response type means callers get an unchecked T when they read the result.
     */
    public static Response failure(Basic basic, ResponseError errorResponse) {
        return new Response(basic, null, errorResponse);
    }

    public static Response onlyStatusCode(int statusCode) {
        // Carries only a status code, with no body, no reason phrase and an empty error holder.
        return new Response(new Basic(statusCode, null, null), null, null);
    }

    public static Response failure(IOException e) {
        TaroUnexpectedException taroUnexpectedException = new TaroUnexpectedException(e);

        // Status 0 marks that no HTTP status was received. The error details come from the
        // wrapping exception.
        return new Response(
                new Basic(0, null, null),
                null,
                taroUnexpectedException.getResponseError()
        );
    }

    public static Response failure(WebOperationException e) {
        TaroUnexpectedException taroUnexpectedException = new TaroUnexpectedException(e);

        return new Response(
                new Basic(0, null, null),
                null,
                taroUnexpectedException.getResponseError()
        );
    }

    public static Response failure(TaroUnexpectedException e) {
        // An exception that is already a TaroUnexpectedException is used directly, without being
        // wrapped again.
        return new Response(new Basic(0, null, null),null, e.getResponseError());
    }

    public static Response failure(TaroException e) {
        final TaroUnexpectedException taroUnexpectedException = new TaroUnexpectedException(e);
        return new Response(new Basic(0, null, null), null, taroUnexpectedException.getResponseError());
    }

    public static Response success(Basic basic, Object deserialized) {
        return new Response(basic, deserialized, null);
    }

    @SuppressWarnings("unchecked")
    protected Response(Basic basic, T deserializedResponse, ResponseError responseError) {
        mBasic = basic;
        mDeserializedResponse = deserializedResponse;
        // Putting an empty ResponseError in place of null lets getResponseError, hasErrors and
        // sessionExpired use it without null checks.
        if (responseError == null) {
            mResponseError = new ResponseError();
        } else {
            mResponseError = responseError;
        }
    }

    public T get() {
        return mDeserializedResponse;
    }

    public boolean hasErrors() {
        final boolean hasErrors;
        // If the body was deserialized as a ResponseError, its errors decide the result and
        // mResponseError is not consulted.
        if (mDeserializedResponse instanceof ResponseError) {
            hasErrors = ((ResponseError) mDeserializedResponse).hasErrors();
        } else {
            hasErrors = mResponseError.hasErrors();
        }
        return hasErrors;
    }

    public ResponseError getResponseError() {
        return mResponseError;
    }

    public Basic basic() {
        return mBasic;
    }

    @Override
    public boolean sessionExpired() {
        // Checks the status first, then hasErrors, and only then reads the first error. For
        // example, a 403 status gives false whatever the errors are.
        return mBasic.mStatusCode == 401 && hasErrors() &&
                (mResponseError.getErrors().get(0).isInvalidSessionIdErrorCode());
    }

    @Deprecated public String getBody() {
        // Throws ClassCastException when the body is not a String.
        return (String) mDeserializedResponse;
    }

    @Deprecated public StatusCode getStatusCode() {
        // Converts the raw int code with StatusCode.getResponseStatus.
        return StatusCode.getResponseStatus(mBasic.mStatusCode);
    }

    /**
     * Immutable HTTP details: status code, reason phrase, submission id and content type.
     */
    public static class Basic {
        private final int    mStatusCode;
        private final String mReasonPhrase;
        private final String mSubmissionId;
        private final String mContentType;


        /**
         * Leaves the content type null.
         */
        public Basic(int statusCode, String responseMessage, String submissionId) {
            this(statusCode, responseMessage, submissionId, null);
        }

        public Basic(int statusCode, String responseMessage, String submissionId, String contentType) {
            mStatusCode = statusCode;
            mReasonPhrase = responseMessage;
            mSubmissionId = submissionId;
            mContentType = contentType;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getReasonPhrase() {
            return mReasonPhrase;
        }

        public String getSubmissionId() {
            return mSubmissionId;
        }

        public String getContentType() {
            return mContentType;
        }

        /**
         * Only 200 and 204 count as success, so 201 or 0 return false.
         */
        public boolean success() {
            return mStatusCode == 200 || mStatusCode == 204;
        }
    }
}
