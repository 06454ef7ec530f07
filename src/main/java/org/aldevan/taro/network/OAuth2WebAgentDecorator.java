/*
 * Wraps another WebAgent so that each ordinary request and file download runs through
 * wrapWithSessionExpiryCheck, which reruns it after getting a new access token whenever the
 * response reports an expired session. refreshSession posts the stored refresh token as a form to
 * the token endpoint through the decorated agent. It saves the returned access token in the shared
 * Taro instance and writes it into the caller's header map, which the rerun sends. A rejected or
 * unreadable refresh clears both stored tokens, while streaming requests pass straight through
 * unchecked.
 */
package org.aldevan.taro.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.responses.Response;
import org.aldevan.taro.utilities.IOUtils.IOUtils;

/**
 * This class automates the process of updating session (access) token when a request fails because of an
 * expired session token. It uses an OAuth 2 refresh token for getting a new access token. A valid refresh
 * token is required.
 */
public class OAuth2WebAgentDecorator extends WebAgentDecorator {
	private static final String TAG = OAuth2WebAgentDecorator.class.getSimpleName();
	private static final int DEFAULT_MAX_REFRESH_ATTEMPTS = 3;
	
	/**
	 * Token store: refreshSession writes the new session token here, invalidateTokens clears both
	 * tokens, and getRefreshTokenPayload reads the refresh token.
	 */
	protected final Taro mTaro = Taro.getInstance();
	/**
	 * Number of times an expired response triggers a refresh before the last response is returned
	 * as it is.
	 */
	private int mMaxRefreshAttempts;
	
	public OAuth2WebAgentDecorator(WebAgent decoratedWebAgent, int maxRefreshAttempts) {
		super(decoratedWebAgent);
		mMaxRefreshAttempts = maxRefreshAttempts;
		mDecoratedWebAgent = decoratedWebAgent;
	}
	
	public OAuth2WebAgentDecorator(WebAgent decoratedWebAgent) {
		this(decoratedWebAgent, DEFAULT_MAX_REFRESH_ATTEMPTS);
	}
	
	@Override
	public void stopConnectionIfPossible() {
		mDecoratedWebAgent.stopConnectionIfPossible();
	}

	@Override
	public URL getServerURL(String servlet) throws MalformedURLException {
		return mDecoratedWebAgent.getServerURL(servlet);
	}

	@Override
	public Response sendGetRequest(final URL url, final Map<String, String> headers)
			throws WebOperationException, WebAuthorizationException {
		return wrapWithSessionExpiryCheck(new WebOperation<Response>(){
			@Override
			public Response execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendGetRequest(url, headers);
			}
		}, headers);
	}

	@Override
	public <T> Response<T> sendGetRequest(final URL url, final Map<String, String> headers, 
			final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
		return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendGetRequest(url, headers, responseType);
			}
		}, headers);
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final Class<T> responseType) throws WebOperationException, WebAuthorizationException {
		return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers, responseType);
			}
		}, headers);
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final String content, final Class<T> responseType) throws WebOperationException, 
			WebAuthorizationException {
		return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers, content, responseType);
			}
		}, headers);
	}

	@Override
	public <T> Response<T> sendPostRequest(final URL url, final Map<String, String> headers,
			final InputStream content, final Class<T> responseType) throws WebOperationException,
			WebAuthorizationException {
		// Buffered once so a rerun after a refresh can send the same bytes again from a new
		// ByteArrayInputStream.
		final byte[] body = readFully(content);
		return wrapWithSessionExpiryCheck(new WebOperation<Response<T>>(){
			@Override
			public Response<T> execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.sendPostRequest(url, headers,
						body == null ? null : new ByteArrayInputStream(body), responseType);
			}
		}, headers);
	}
	
	/**
	 * Package-level so the retrying decorator uses it too. It always closes the stream; a read
	 * failure becomes TaroException, a close failure is ignored, and a null stream gives null.
	 */
	static byte[] readFully(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copyStreams(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new TaroException("Reading request body failed", e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(URL url) throws WebOperationException  {
		return mDecoratedWebAgent.sendRequestWithOutputStreaming(url);
	}

	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers) 
			throws WebOperationException  {
		return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers);
	}
	
	@Override
	public HttpURLConnection sendRequestWithOutputStreaming(URL url, Map<String, String> headers,
			InputStream body) throws WebOperationException {
		return mDecoratedWebAgent.sendRequestWithOutputStreaming(url, headers, body); 
	}
	
	@Override
	public Response downloadFile(final URL url, final Map<String, String> headers, 
			final File destination) throws WebOperationException, WebAuthorizationException {
		return wrapWithSessionExpiryCheck(new WebOperation<Response>(){
			@Override
			public Response execute() throws WebOperationException, WebAuthorizationException {
				return mDecoratedWebAgent.downloadFile(url, headers, destination);
			}
		}, headers);
	}
	
	/**
	 * With a limit of 3, the operation runs, is expired and triggers a refresh (count 1), then
	 * again (count 2), then again (count 3). That ends the loop, and the third expired response is
	 * returned although a fresh token was set. The body always runs once, so a limit of 0 or 1
	 * still allows one refresh.
	 */
	private <R extends OAuth2SessionExpirable> R wrapWithSessionExpiryCheck(
			WebOperation<R> operation, Map<String, String> requestHeaders) 
					throws WebOperationException, WebAuthorizationException {
		R ret;
		int refreshAttempts = 0;
		do {
			ret = operation.execute();
			// This flag alone decides whether a refresh happens.
			if (!ret.sessionExpired()) {
				return ret;
			}
			refreshSession(requestHeaders);
		} while (++refreshAttempts < mMaxRefreshAttempts);
		
		return ret;
	}
	
	private void refreshSession(Map<String, String> requestHeaders) throws WebOperationException, 
	WebAuthorizationException {
		try {
			mLogger.logAction(TAG, "Access token expired. Refreshing token.");
			// Sent through the decorated agent rather than this one, so the token request is not
			// itself checked for expiry.
			Response<JsonElement> refreshResponse = mDecoratedWebAgent.sendPostRequest(
					getServerURL("/services/oauth2/token"), WebUtils.getEmptyHeaders(),
					WebUtils.convertMapToFormPayload(getRefreshTokenPayload()), JsonElement.class);
			// A non-success refresh response clears both tokens before the caller gets
			// WebAuthorizationException.
			if (!refreshResponse.basic().success()) {
				mLogger.logAction(TAG, "Refreshing token unsuccessful.");
				invalidateTokens();
				throw new WebAuthorizationException("Refreshing access token unsuccessful.");
			}
			JsonObject jsonBody = refreshResponse.get().getAsJsonObject();
			// The caller's header map then gets the session header replaced, so it must accept
			// put; any exception there is handled like an invalid response and clears the tokens.
			mTaro.setSessionToken(jsonBody.get("access_token").getAsString());
			//Replacing session token in the request.
			requestHeaders.put(WebUtils.getSessionTokenHeader(), WebUtils.getSessionTokenWithPrefixIfNeeded());
		} catch (MalformedURLException e) {
			// A malformed token URL keeps both tokens and surfaces as TaroException.
			mLogger.logAction(TAG, "Refreshing access token unsuccessful. Malformed URL.");
			throw new TaroException("Malformed token refresh url", e);
		} catch (Exception e) {
			// The exception from the unsuccessful-response branch passes through unchanged; its
			// tokens are already cleared.
			if (e instanceof WebAuthorizationException) {
				throw (WebAuthorizationException) e;
			}
			// A failed request keeps both tokens, so a later call can try the refresh again.
			if (e instanceof WebOperationException) {
				mLogger.logAction(TAG, "Refreshing access token unsuccessful. Request failed.");
				throw (WebOperationException) e;
			}
			// Any other exception, such as a body that is not an object or has no access_token,
			// ends with both tokens cleared.
			mLogger.logAction(TAG, "Refreshing access token unsuccessful. Invalid response JSON.");
			invalidateTokens();
			throw new WebAuthorizationException("Refreshing token unsuccessful. Invalid response JSON.", e);
		}
	}
	
	private void invalidateTokens() {
		mLogger.logAction(TAG, "Invalidating tokens");
		mTaro.setSessionToken("");
		mTaro.setRefreshToken("");
	}
	
	private Map<String, String> getRefreshTokenPayload() {
		Map<String, String> payload = new HashMap<>();
		// Form fields of an OAuth 2 refresh-token grant; the refresh token is read from the Taro
		// instance at each refresh.
		payload.put("grant_type", "refresh_token");
		payload.put("client_id", "YOUR_CLIENT_ID");
		payload.put("refresh_token", mTaro.getRefreshToken());
		return payload;
	}
}
