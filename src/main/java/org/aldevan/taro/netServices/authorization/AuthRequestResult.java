package org.aldevan.taro.netServices.authorization;

import java.io.Serializable;

import org.aldevan.taro.model.StatusCode;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.validators.SessionTokenValidator;

/**
 * This class represents a result of user login or logout operation
 * to the taro server.
 */
public final class AuthRequestResult implements Serializable {
    /** The authorization response */
    private final Response authorizationResponse;

    /** The authorization result */
    private final boolean success;

    /**
     * Creates an instance that represents an operation result for login attempt.
     *
     * @param loginResponse the login response
     * @return the instance
     */
    public static AuthRequestResult forLogin(final Response loginResponse) {
        // On successful login a session token should be received
        final boolean success = !loginResponse.hasErrors()
                && loginResponse.basic().success()
                && SessionTokenValidator.validateSessionId(loginResponse.getBody());
        return new AuthRequestResult(loginResponse, success);
    }

    /**
     * Creates an instance that represents an operation result for logout attempt.
     *
     * @param logoutResponse the logout response
     * @return the instance
     */
    public static AuthRequestResult forLogout(final Response logoutResponse) {
        // Logout success looks only at the error flag and an exact 200 status code, not at
        // basic().success() or the body.
        final boolean success =  !logoutResponse.hasErrors()
                && StatusCode.STATUS_CODE_200.equals(logoutResponse.getStatusCode());
        return new AuthRequestResult(logoutResponse, success);
    }

    /**
     * Creates an instance that represents failed operation.
     *
     * @param authorizationResponse the authorization response
     * @return the instance
     */
    public static AuthRequestResult failure(final Response authorizationResponse) {
        // Always reports failure, whatever the response holds; it is used when the request was
        // never sent or could not be completed.
        return new AuthRequestResult(authorizationResponse, false);
    }

    /**
     * Constructor.
     *
     * @param authorizationResponse the authorization response
     * @param success               the operation result
     */
    private AuthRequestResult(final Response authorizationResponse, final boolean success) {
        // The response is kept by reference and may carry failure details that callers read
        // through getAuthorizationResponse().
        this.authorizationResponse = authorizationResponse;
        this.success = success;
    }

    /**
     * Gets the authorization result.
     *
     * @return {@code true} in case of successful operation,
     * {@code false} - otherwise
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Gets the authorization response.
     *
     * @return the authorization response
     */
    public Response getAuthorizationResponse() {
        return authorizationResponse;
    }
}
