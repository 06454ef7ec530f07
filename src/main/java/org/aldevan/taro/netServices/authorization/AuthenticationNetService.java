package org.aldevan.taro.netServices.authorization;

import java.net.MalformedURLException;
import java.net.URL;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroUnexpectedException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.netServices.NetService;
import org.aldevan.taro.network.WebAgent;
import org.aldevan.taro.network.WebUtils;

/**
 * NetService subclass designed to send requests to taro server
 * to authenticate user.
 */
abstract class AuthenticationNetService extends NetService {
    /** URL used to revoke the session token of the user */
    private static final String LOGOUT_OAUTH_URL = "/services/oauth2/revoke?token=";

    /** URL used to authenticate user */
    private static final String LOGIN_URL = Taro.getApiCommonPart() + "login";

    /**
     * Creates new instance with a new web agent.
     */
    public AuthenticationNetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Creates new instance with given web agent.
     *
     * @param webAgent the web agent
     */
    public AuthenticationNetService(final WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Authenticate user by sending request with user's credentials.
     *
     * @param userName the user name
     * @param password the user password
     * @param url      the taro server url
     * @return the service response
     * @throws WebOperationException the exception when web operation failed
     * @throws TaroException         if the request arguments are invalid
     */
    protected Response sendLoginRequest(final String userName, final char[] password, final String url)
            throws WebOperationException {
        Response response;
        try {
            // The login path is appended directly to the caller's URL, so the given url must not
            // already end with the API common part.
            response = mWebAgent.sendGetRequest(new URL(url + LOGIN_URL),
                    WebUtils.getLoginHeaders(userName, password),
                    String.class);
        } catch (final MalformedURLException e) {
            // An unparseable URL is reported as a plain 404 status rather than an exception, so
            // callers treat it the same as an unknown server.
            response = Response.onlyStatusCode(404);
        } catch (final IllegalArgumentException e) {
            throw new TaroException(e);
        } catch (final WebAuthorizationException e) {
            // Login sends credentials itself, so an authorization failure at this stage is treated
            // as unexpected rather than as a wrong password.
            throw new TaroUnexpectedException(e);
        }
        return response;
    }

    /**
     * Logout user by sending request with user's session id
     * in order to clear session.
     *
     * @param sessionToken user's session token
     * @return the service response
     * @throws WebOperationException the exception when web operation failed
     * @throws TaroException         if {@code url} can't be transformed into URL instance
     */
    protected Response sendLogoutRequest(final String sessionToken)
            throws WebOperationException {
        Response response;

        try {
            // The session token is placed in the query string as given, and no headers are sent.
            response = mWebAgent.sendGetRequest(
                    mWebAgent.getServerURL(LOGOUT_OAUTH_URL + sessionToken), null);
        } catch (final MalformedURLException e) {
            throw new TaroException(e);
        } catch (final WebAuthorizationException e) {
            // An authorization failure while revoking still counts as a 200, so a token that is
            // already invalid still lets logout finish locally.
            response = Response.onlyStatusCode(200);
        }
        return response;
    }
}
