/*
 * Prefills and locks the login page loaded in a WebView, once it has finished loading. It injects
 * script URLs that fill the user name and password fields with the stored demo credentials,
 * disable the user name field and the remember-user-name checkbox, and remove the href from two
 * links. Only the view parameter is used. The nested helper builds each script from a format
 * template and an element id.
 */
package org.aldevan.taro.auth;

import android.webkit.WebView;

import org.aldevan.taro.application.Taro;

public class OAuth2LoginActivityHandler implements OAuth2LoginInterface {

	@Override
	public final void handleOAuth2LoginPageFinished(WebView view, String userNameEnteredByUser, String userNamePreviouslyRemembered, Boolean rememberUserNameCheckedByUser, Boolean rememberUserNamePreviouslyChecked, String communityUrl) {
			// Each javascript: URL runs its script in the page now shown. The values are filled in
			// before the field is disabled.
			view.loadUrl(SalesforceLoginPageHelper.setUsernameInputJavascript(Taro.getInstance().getDemoUser()));
			view.loadUrl(SalesforceLoginPageHelper.setPasswordInputJavascript(Taro.getInstance().getDemoPass()));
			view.loadUrl(SalesforceLoginPageHelper.disableUsernameInputJavascript());
			view.loadUrl(SalesforceLoginPageHelper.disableRememberUsernameCheckboxJavascript());
			view.loadUrl(SalesforceLoginPageHelper.disableForgotYourPasswordLinkJavascript());
			view.loadUrl(SalesforceLoginPageHelper.disableEmployeeLoginLinkJavascript());
	}
	
	private static class SalesforceLoginPageHelper {
		private static final String USERNAME_INPUT_ID = "username";
		private static final String PASSWORD_INPUT_ID = "password";
		private static final String REMEMBER_USER_NAME_CHECKBOX_ID = "rememberUn";
		private static final String FORGOT_PASSWORD_LINK_ID = "forgot_password_link";
		private static final String EMPLOYEE_LOGIN_LINK_ID = "employee_login_link";
		/**
		 * Example: formatted with username, this gives
		 * javascript:document.getElementById('username').disabled = true;
		 */
		private static final String DISABLE_ELEMENT_JAVASCRIPT_TEMPLATE = "javascript:document.getElementById('%s').disabled = true;";
		private static final String SET_USERNAME_INPUT_JAVASCRIPT_TEMPLATE = "javascript:document.getElementById('%s').value='%s';";
		private static final String DISABLE_LINK_JAVASCRIPT_TEMPLATE = "javascript:document.getElementById('%s').removeAttribute(\"href\");";
		public static String setUsernameInputJavascript(String username) {
			return String.format(SET_USERNAME_INPUT_JAVASCRIPT_TEMPLATE, USERNAME_INPUT_ID, escapeJavascriptString(username));
		}
		public static String setPasswordInputJavascript(String password) {
			// The password reuses the value-setting template, with the password element id.
			return String.format(SET_USERNAME_INPUT_JAVASCRIPT_TEMPLATE, PASSWORD_INPUT_ID, escapeJavascriptString(password));
		}
		public static String disableUsernameInputJavascript() {
			return String.format(DISABLE_ELEMENT_JAVASCRIPT_TEMPLATE, USERNAME_INPUT_ID);
		}
		public static String disableRememberUsernameCheckboxJavascript() {
			return String.format(DISABLE_ELEMENT_JAVASCRIPT_TEMPLATE, REMEMBER_USER_NAME_CHECKBOX_ID);
		}
		public static String disableForgotYourPasswordLinkJavascript() {
			return String.format(DISABLE_LINK_JAVASCRIPT_TEMPLATE, FORGOT_PASSWORD_LINK_ID);
		}
		public static String disableEmployeeLoginLinkJavascript() {
			return String.format(DISABLE_LINK_JAVASCRIPT_TEMPLATE, EMPLOYEE_LOGIN_LINK_ID);
		}
		/* Escapes a value so it stays inside a single-quoted JavaScript string literal */
		private static String escapeJavascriptString(String value) {
			if (value == null) {
				return null;
			}
			// Backslashes are escaped first so the backslashes added by later replacements are not
			// doubled. Example: it's becomes it\'s, giving value='it\'s'.
			return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
	}

}
