package org.aldevan.taro.network;

/**
 * Interface that indicates that a message that was sent followed OAuth2 authentication
 * can be responsible for session expiration.
 */
public interface OAuth2SessionExpirable {

	/**
	 * True when the response shows the access token was rejected as expired, which triggers a
	 * token refresh and a resend.
	 */
	boolean sessionExpired();
}
