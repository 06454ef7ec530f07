/*
 * Supplies user messages for sync version mismatches: both upgrade and downgrade requests return
 * the same localized "new version available" string.
 */
package org.aldevan.taro.appupgrade;

import android.content.Context;

import org.aldevan.taro.R;

public class SyncMessageHandler implements SyncMessageInterface {

	@Override
	public final String prepareSyncUpgradeRequiredMessage(Context context,
			String currentAppVersionName, String expectedAppVersionName) {

		// The version names are not used; only the context's string resource decides the text.
		return context.getString(R.string.new_version_available_on_google_play);
	}

	@Override
	public final String prepareSyncDowngradeRequiredMessage(Context context,
			String currentAppVersionName, String expectedAppVersionName,
			String appDowngradeDownloadUrl) {

		return context.getString(R.string.new_version_available_on_google_play);
	}

}
