/*
 * Holds an OAuth2 login error as a pair that cannot change, and converts it for the app's wider
 * error handling. internationalize returns a localised copy when a string resource exists for the
 * code. toResponseError wraps the pair as an Error inside a response error.
 */
package org.aldevan.taro.model.errors;

import android.content.Context;

/**
 * An OAuth2 login error: the "error" code and the "error_description" of the redirect or of the
 * server's answer.
 */
public class LoginError {

    /**
     * For example, the code "connection_error" looks up the string "login_error_connection_error".
     */
    private static final String TRANSLATION_PREFIX = "login_error_";
    private static final String UNEXPECTED_ERROR = "unexpected_error";
    private static final String CONNECTION_ERROR = "connection_error";

    private final String mError;
    private final String mErrorDescription;

    public LoginError(String error, String errorDescription) {
        mError = error;
        mErrorDescription = errorDescription;
    }

    public static LoginError createUnexpectedError() {
        return new LoginError(UNEXPECTED_ERROR, "An unexpected error occurred during login.");
    }

    public static LoginError createConnectionError() {
        return new LoginError(CONNECTION_ERROR, "Could not connect to the server.");
    }

    /**
     * The description is replaced by the string resource "login_error_" + error code when there is
     * one; otherwise this error is returned as it is.
     */
    public LoginError internationalize(Context context) {
        LoginError result = this;
        // getIdentifier gives 0 when no such string resource exists in the app's package.
        int resId = context.getResources().getIdentifier(TRANSLATION_PREFIX + mError, "string", context.getPackageName());
        if (resId != 0) {
            // A new object is made, and this one is left unchanged.
            result = new LoginError(mError, context.getString(resId));
        }
        return result;
    }

    public ResponseError toResponseError() {
        // The OAuth code becomes the error code string, so its number comes from the resolver or
        // is 90000. The translation is empty, so the description is what is shown.
        return ResponseError.createStaticResponseError(new Error(mError, mErrorDescription, null));
    }
}
