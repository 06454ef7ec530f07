/*
 * Hook run when the URL setting screen is created, given its URL field.
 */
package org.aldevan.taro.auth;

import android.widget.EditText;

public interface OAuth2UrlSettingInterface {
	void handleOAuth2UrlSettingActivityOnCreate(EditText communityUrlEditText);
}
