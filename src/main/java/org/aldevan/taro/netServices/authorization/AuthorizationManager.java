/*
 * Turns login input into stored session state. Password login validates the server URL, sends
 * credentials through sendLoginRequest, and judges the reply with AuthRequestResult.forLogin.
 * OAuth login instead parses the redirect URL the caller receives and reads its tokens from the
 * fragment. Both paths first call clearUserDataIfNecessary, which compares the incoming user and
 * server against the values Taro holds, so local data is wiped before the new session's values
 * overwrite them. Logout revokes the session token, then clears preferences, cookies and the
 * validator's session id.
 */
package org.aldevan.taro.netServices.authorization;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.UrlUtils;
import org.aldevan.taro.validators.SessionTokenValidator;
import org.aldevan.taro.validators.URLValidator;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;

/**
 * Class designed to perform user authorization.
 */
public class AuthorizationManager extends AuthenticationNetService {
    /** The class name which used within logging process */
    private static final String TAG = AuthorizationManager.class.getSimpleName();

    /** The application instance */
    private final Taro mTaro;

    /**
     * Constructor.
     */
    public AuthorizationManager() {
        // Taro.getInstance() is read once here; every later call uses the same instance for
        // session tokens, preferences and the stored user.
        mTaro = Taro.getInstance();
    }

    /**
     * Performs user login operation.
     *
     * @param userName the user name
     * @param password the password
     * @param url      the server URL
     * @return the result of a login operation
     */
    public AuthRequestResult login(final String userName, final char[] password, final String url) {
        String serverURL = url;
        // This runs before validation and compares the URL exactly as the caller passed it, not
        // the normalized form from getUrl.
        clearUserDataIfNecessary(userName, serverURL);

        final URLValidator.URLValidationResult validationResult = URLValidator.validateServerURL(serverURL);
        AuthRequestResult authRequestResult;

        if (validationResult.isURLValid()) {
            // From here on the normalized URL from the validator is used for the request and for
            // the stored "url" preference.
            serverURL = validationResult.getUrl();
            Response<String> loginResponse;

            try {
                loginResponse = sendLoginRequest(userName, password, serverURL);
            } catch (final WebOperationException e) {
                // Each caught exception becomes a failure response, so forLogin judges it like any
                // other reply and control always reaches the success check.
                loginResponse = Response.failure(e);
            } catch (final TaroException e) {
                loginResponse = Response.failure(e);
            }

            authRequestResult = AuthRequestResult.forLogin(loginResponse);

            if (authRequestResult.isSuccess()) {
                // forLogin has just run validateSessionId on the response body, so this reads the
                // validator's state after that check.
                mTaro.setSessionToken(SessionTokenValidator.getSessionId());
                mTaro.setPreferenceString("url", serverURL);
                mTaro.setPreferenceString("username", userName);
                TaroLoggerManager.getLogger().logAction(TAG, "User has successfully logged in.");
            }
        } else {
            // An invalid URL never reaches the network; the result is a 404 failure, yet the raw
            // URL is still stored under "url".
            authRequestResult = AuthRequestResult.failure(Response.onlyStatusCode(404));
            mTaro.setPreferenceString("url", serverURL);
        }

        return authRequestResult;
    }

    /**
     * Performs user login with OAuth2 operation.
     */
    public OAuth2LoginResult loginWithOAuth(final String url, final String communityUrl) {

        final OAuth2LoginResult loginResult = new OAuth2LoginResult();

        // A callback with the success prefix and a '#' fragment counts as a successful login
        // unless its fragment carries an error; a success URL that has "error" but no '#' goes to
        // the error branch.
        if (url.contains("taroworks://authentication/success") && url.contains("#")) {
            loginResult.setLoginAttemptTaken(true);

            try {
                // The whole URL is decoded before its fragment is split, so an encoded '&' or '='
                // inside a value is decoded before splitting.
                final String loginURL = URLDecoder.decode(url, "UTF-8");
                final Map<String, String> params = UrlUtils.getFragmentParamsFromURL(loginURL);

                if (params.containsKey("error")) {
                    loginResult.recordLoginError(params);
                    loginResult.setLoginSuccessful(false);

                    TaroLoggerManager.getLogger().logAction(TAG, "User have not been logged in. Login error occurred.");
                    return loginResult;
                }

                final String accessToken = params.get("access_token");
                final String refreshToken = params.get("refresh_token");
                final String identityUrl = params.get("id");

                // The identity URL stands in for the user name here, so isTheSameUser matches it
                // against the stored identity URL.
                clearUserDataIfNecessary(identityUrl, communityUrl);
                // Check if the user or the server URL has changed
                loginResult.setNewUser(newUserOrServerUrlChanged(identityUrl, communityUrl));

                // The tokens are stored only after any clearing above, so they replace older
                // values and are not wiped by it.
                mTaro.setSessionToken(accessToken);
                mTaro.setRefreshToken(refreshToken);
                mTaro.setIdentityUrl(identityUrl);
                mTaro.setCommunityUrl(communityUrl);

                loginResult.setLoginSuccessful(true);

                TaroLoggerManager.getLogger().logAction(TAG, "User has successfully logged in.");
            } catch (final UnsupportedEncodingException e) {
                TaroLoggerManager.getLogger().logAction(TAG, "The Character Encoding is not supported.");

                loginResult.setLoginSuccessful(false);
            }
        } else if (url.contains("taroworks://authentication/success") && url.contains("error")) {
            loginResult.setLoginAttemptTaken(true);

            try {
                // The second branch has no fragment, so the error is read from query parameters
                // instead.
                loginResult.parseLoginError(url, "UTF-8");
                loginResult.setLoginSuccessful(false);

                TaroLoggerManager.getLogger().logAction(TAG, "User have not been logged in. Login error occurred.");
            } catch (final UnsupportedEncodingException e) {
                TaroLoggerManager.getLogger().logAction(TAG, "The Character Encoding is not supported.");

                loginResult.setLoginSuccessful(false);
            }
        } else {
            // Any other URL is not an authentication callback; the login flags stay false and no
            // error is recorded.
            loginResult.setLoginAttemptTaken(false);
        }

        return loginResult;
    }

    /**
     * Performs user logout operation.
     *
     * @return the result of a logout operation
     */
    public AuthRequestResult logout() {
        AuthRequestResult authRequestResult;

        try {
            // sendLogoutRequest maps an authorization failure to a plain 200 response, so
            // forLogout reports that case as success and local data is still cleared.
            final Response logOutResponse = sendLogoutRequest(mTaro.getSessionToken());
            authRequestResult = AuthRequestResult.forLogout(logOutResponse);

            if (authRequestResult.isSuccess()) {
                clearPreferencesData();
                clearCookie();
                TaroLoggerManager.getLogger().logAction(TAG, "User has successfully logged out.");
                // The session id is reset last, after preferences and cookies have been cleared.
                SessionTokenValidator.setSessionId(null);
            }
        } catch (final WebOperationException e) {
            authRequestResult = AuthRequestResult.failure(Response.failure(e));
        } catch (final TaroUnexpectedException e) {
            authRequestResult = AuthRequestResult.failure(Response.failure(e));
        } catch (TaroException e) {
            authRequestResult = AuthRequestResult.failure(Response.failure(e));
        }

        return authRequestResult;
    }

    /**
     * Checks if user already logged in.
     *
     * @return {@code true} if user already logged in,
     * {@code false} - otherwise
     */
    public boolean isUserLoggedIn() {
        // Returns true whenever the stored session token is non-empty; nothing checks with the
        // server.
        return !mTaro.getSessionToken().isEmpty();
    }

    /**
     * A non-empty "session-id" preference suppresses clearing altogether. Otherwise a stored user
     * name "userA" with login "userA" and the same server URL gives false, and either a different
     * name or a different URL gives true.
     */
    protected boolean isDataShouldBeCleared(String userName, String url) {
        boolean result = false;
        if (isFirstLoginSinceAuthSystemTransition()) {
            result = false;
        } else {
            result = newUserOrServerUrlChanged(userName, url);
        }
        return result;
    }

    private boolean newUserOrServerUrlChanged(String userName, String url) {
        // Unlike isDataShouldBeCleared, this ignores the "session-id" preference; loginWithOAuth
        // uses it directly to set the new-user flag.
        return !isTheSameUser(userName) || isServerUrlChanged(url);
    }

    private void clearUserDataIfNecessary(String userName, String url) {
        if (isDataShouldBeCleared(userName, url)) {
            mTaro.clearLocalDataForNewUser();
            TaroLoggerManager.getLogger().logAction(TAG, "New user logged in, server has changed or first time log in, local data has been cleared.");
        }
    }

    private boolean isTheSameUser(String userId) {
        // The OAuth login passes the identity URL, the password login the user name it stored.
        return mTaro.getIdentityUrl().equals(userId) || mTaro.getUserName().equals(userId);
    }

    private boolean isFirstLoginSinceAuthSystemTransition() {
        final SharedPreferences pref = Taro.getInstance().getTaroSharedPreferences();
        // A value written under "session-id" marks the first login after switching auth systems;
        // clearPreferencesData removes this key on logout.
        String sessionTokenFromPreviousAuthSystem = pref.getString("session-id", "");
        return !sessionTokenFromPreviousAuthSystem.isEmpty();
    }

    private boolean isServerUrlChanged(String url) {
        // The comparison is exact, so a trailing slash or a case difference counts as a changed
        // server.
        return !url.equals(mTaro.getServerURL());
    }

    private void clearCookie(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    protected void clearPreferencesData() {
        final SharedPreferences pref = mTaro.getTaroSharedPreferences();
        final SharedPreferences.Editor editor = pref.edit();
        // The "url" key is kept, so the server URL survives logout.
        editor.remove("username");
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("password");
        editor.remove("choose_image");
        editor.remove("session-id");
        // commit writes synchronously, so the keys are gone before logout returns.
        editor.commit();
    }
}
