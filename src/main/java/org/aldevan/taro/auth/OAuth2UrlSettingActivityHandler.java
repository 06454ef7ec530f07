/*
 * Makes the community URL field read-only by disabling it when the screen is created.
 */
package org.aldevan.taro.auth;

import android.widget.EditText;

public class OAuth2UrlSettingActivityHandler implements OAuth2UrlSettingInterface {

	@Override
	public final void handleOAuth2UrlSettingActivityOnCreate(EditText urlEditText) {
		urlEditText.setEnabled(false);
	}

}
