/*
 * Holds the outcome of handling an OAuth redirect: whether the URL was an authentication callback,
 * whether login succeeded, whether the user or server changed, and an optional LoginError. Errors
 * come in through recordLoginError, from fragment parameters, or through parseLoginError, which
 * decodes the URL and reads its query parameters. A fresh instance has every flag false and no
 * error.
 */
package org.aldevan.taro.netServices.authorization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.aldevan.taro.model.errors.LoginError;
import org.aldevan.taro.utilities.UrlUtils;

public class OAuth2LoginResult {
    /**
     * Has no initializer, so it reads false until loginWithOAuth sets it on a successful callback.
     */
    private boolean mNewUser;
    private boolean mLoginAttemptTaken = false;
    private boolean mLoginSuccessful = false;

    private LoginError mLoginError = null;

    public boolean isLoginAttemptTaken() {
        return mLoginAttemptTaken;
    }

    public void setLoginAttemptTaken(boolean loginAttemptTaken) {
        this.mLoginAttemptTaken = loginAttemptTaken;
    }

    public boolean isLoginSuccessful() {
        return mLoginSuccessful;
    }

    public void setLoginSuccessful(boolean loginSuccessful) {
        this.mLoginSuccessful = loginSuccessful;
    }

    public LoginError getLoginError() {
        return mLoginError;
    }

    public void setLoginError(LoginError loginError) {
        this.mLoginError = loginError;
    }

    public void setNewUser(boolean newUser) {
        this.mNewUser = newUser;
    }

    public boolean isNewUser() { return mNewUser; }

    public boolean hasLoginError() {
        return mLoginError != null;
    }

    public void parseLoginError(String url, String encoding) throws UnsupportedEncodingException {
        // The whole URL is decoded with the given encoding before its query is parsed; an
        // unsupported encoding name throws.
        final String loginErrorURL = URLDecoder.decode(url, encoding);
        recordLoginError(UrlUtils.getQueryParamsFromURL(loginErrorURL));
    }

    /**
     * An error is recorded whenever the error parameter is present; a missing description is
     * replaced by the error code. Otherwise the earlier value is kept.
     */
    void recordLoginError(Map<String, String> params) {
        if (params.containsKey("error")) {
            final String description = params.get("error_description");
            // For example, a map holding only error=access_denied yields a LoginError whose code
            // and description are both "access_denied".
            mLoginError = new LoginError(params.get("error"), description != null ? description : params.get("error"));
        }
    }
}
