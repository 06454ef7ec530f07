/*
 * Callback run when the login page finishes loading, given the user name state and community URL.
 */
package org.aldevan.taro.auth;

import android.webkit.WebView;

public interface OAuth2LoginInterface {
	public void handleOAuth2LoginPageFinished(WebView view, String userNameEnteredByUser, String userNamePreviouslyRemembered, Boolean rememberUserNameCheckedByUser, Boolean rememberUserNamePreviouslyChecked, String communityUrl);
}
